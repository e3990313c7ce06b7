/*
 * Carries the options for viewing a calendar event: an id and a new-task flag read as record
 * fields, plus internal action and optional instance start and end times.
 */
package expo.modules.calendar.dialogs

import android.content.Intent
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import expo.modules.kotlin.types.OptimizedRecord
import java.io.Serializable

@OptimizedRecord
class ViewedEventOptions(
  @Field
  val id: String = "",

  @Field
  val startNewActivityTask: Boolean = true,
) : Record, Serializable {
  internal var action: String = Intent.ACTION_VIEW

  internal var instanceStart: Long? = null

  internal var instanceEnd: Long? = null
}
