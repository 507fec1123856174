package session

/**
 * The signed-in user as the back end describes it.
 */
data class User(
    val id: String,
    val name: String?,
    val email: String?,
    val picture: String?
)
