/*
 * Sealed root for state types, letting a `when` over it be exhaustive without an else branch.
 */
package app.state

sealed class StateBase
