package com.torbetro.message

/**
 * Rules shared by the phone (WearBridge) and the watch (WatchConnection) for watch requests.
 */
object ReplyPolicy {
    private val uuid = Regex("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")

    /** Request ids are the random UUIDs that WatchConnection issues. */
    fun validId(id: String) = uuid.matches(id)

    /**
     * Only the phone's signed-in user acts. The first snapshot carries a blank account, since it
     * is how the watch learns the account, so a snapshot is allowed for any account.
     */
    fun mayAct(action: String, account: String, phoneUser: String?) = phoneUser != null && (action == "snapshot" || account == phoneUser)

    /** A queued reply is resent only with text, and only for the watch's stored account. */
    fun maySend(text: String, account: String, storedAccount: String?) = text.isNotBlank() && account == storedAccount
}
