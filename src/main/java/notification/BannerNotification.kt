package notification

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An in-app banner as stored in Room. text holds "key=value" entries joined by "#xOx#";
 * createdSec is the time it was made, in seconds, and the newest banner is the one shown.
 */
@Entity(tableName = "banner_notification")
data class BannerNotification(
    @PrimaryKey val id: String,
    val type: String,
    val isAutoHide: Boolean,
    val duration: Int,
    val text: String,
    val createdSec: Int,
)
