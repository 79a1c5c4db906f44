package app.edit

/** A failure carrying an HTTP status and a reason + a next step for the caller. */
class ApiException(
  val status: Int,
  reason: String,
  val fix: String? = null,
) : RuntimeException(reason) {
  /**
   * Overridden so the message is exactly the reason and typed non-null.
   */
  override val message: String = reason
}
