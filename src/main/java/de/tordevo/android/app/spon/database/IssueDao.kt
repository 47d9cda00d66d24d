/*
 * Room queries on the publication table, newest first by publish date, with the download finish
 * date breaking ties; the same order decides which issues are old.
 */
package de.tordevo.android.app.spon.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import db.PublicationEntity

/** Old issues are those past the newest maxCount by publish date. */
@Dao
interface IssueDao {
    @Query("SELECT * FROM publication ORDER BY publishDate DESC, downloadFinishedDate DESC")
    fun getAllIssues(): List<PublicationEntity>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertIssue(publication: PublicationEntity)

    @Query("DELETE FROM publication WHERE id = :id")
    fun deleteIssueById(id: String)

    /**
     * With maxCount 3 and five rows, the subquery keeps the three newest ids and the other two
     * come back; run with the same count, it lists the rows deleteOldIssues removes.
     */
    @Query("SELECT * FROM publication WHERE id NOT IN (SELECT id FROM publication ORDER BY publishDate DESC, downloadFinishedDate DESC LIMIT :maxCount)")
    fun loadOldIssues(maxCount: Int): List<PublicationEntity>

    @Query("DELETE FROM publication WHERE id NOT IN (SELECT id FROM publication ORDER BY publishDate DESC, downloadFinishedDate DESC LIMIT :maxCount)")
    fun deleteOldIssues(maxCount: Int)

    /**
     * The page hash goes into lastUpdate and the scroll position into lastPageRead.
     */
    @Query("UPDATE publication SET lastUpdate = :pageHash, lastPageRead = :yPos WHERE id = :id")
    fun updateIssueState(id: String, pageHash: String, yPos: Int)
}
