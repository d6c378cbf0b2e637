/*
 * An empty class with no fields or members, so it carries no data.
 */
package entity

class DayHourEntity
