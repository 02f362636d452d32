/*
 * Builds the navigation from the bulletin board to one bulletin post, carrying the event and
 * bulletin ids under the keys that BulletinFragmentArgs reads.
 */
package com.cs.feature.bulletin.board

import android.os.Bundle
import androidx.navigation.NavDirections
import com.cs.feature.bulletin.R

public class BulletinBoardFragmentDirections private constructor() {
  private data class ActionBulletinBoardToBulletinPost(
    public val argEventId: Int,
    public val argBulletinId: Int,
  ) : NavDirections {
    public override val actionId: Int = R.id.action_bulletinBoard_to_bulletinPost

    /**
     * A new Bundle is built on each read. Renaming these keys breaks
     * BulletinFragmentArgs.fromBundle, which requires both.
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putInt("argEventId", this.argEventId)
        result.putInt("argBulletinId", this.argBulletinId)
        return result
      }
  }

  public companion object {
    public fun actionBulletinBoardToBulletinPost(argEventId: Int, argBulletinId: Int): NavDirections =
        ActionBulletinBoardToBulletinPost(argEventId, argBulletinId)
  }
}
