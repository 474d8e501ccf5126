/*
 * Names of events sent to JavaScript; a constant's name string is the event name.
 */
package com.taldevik.module

enum class EventName {
  GET_KEY
}
