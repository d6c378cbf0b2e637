/*
 * LAUNCH, its only constant, gives the label that AliveHelper sends.
 */
package enum_

enum class AliveType { LAUNCH }
