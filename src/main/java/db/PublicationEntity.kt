package db

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A downloaded issue. id is the name of its folder under offline_publications; imageUrl holds the
 * cover as base64; lastUpdate is the last read page's hash and lastPageRead its scroll position.
 */
@Entity(tableName = "publication")
data class PublicationEntity(
    @PrimaryKey val id: String,
    val issue: String,
    val volume: String,
    val title: String,
    val subTitle: String,
    val publication: String,
    val viewerUrl: String,
    val downloadUrl: String,
    val imageUrl: String,
    val publishDate: Int,
    val downloadFinishedDate: Int,
    val fileSize: Int,
    val lastUpdate: String,
    val lastPageRead: Int,
)
