/*
 * Sends an alive event labelled with the enum constant's name, for example LAUNCH.
 */
package utils

import datareport.DataReporter
import enum_.AliveType

object AliveHelper {
    fun report(type: AliveType) = DataReporter.send("alive", type.name)
}
