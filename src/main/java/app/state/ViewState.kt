/*
 * Four singleton view states under StateBase; each is compared by identity, and a `when` over
 * ViewState can list all four without else.
 */
package app.state

sealed class ViewState: StateBase() {
    object EmptyState : ViewState()
    object LoadingState : ViewState()
    object ReadyState : ViewState()
    object FailedState : ViewState()
}
