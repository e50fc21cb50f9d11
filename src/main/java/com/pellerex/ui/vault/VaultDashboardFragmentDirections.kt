/*
 * Builds the navigation directions for the three actions that leave the vault dashboard. The files
 * and upload actions each carry one Long argument, folderId, under the key "folderId", which
 * defaults to -1 when no folder is given. The settings action carries no arguments.
 */
package com.pellerex.ui.vault

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pellerex.R

class VaultDashboardFragmentDirections private constructor() {
  public companion object {
    public fun actionVaultToFiles(folderId: Long = -1L): NavDirections =
        ActionVaultToFiles(folderId)

    public fun actionVaultToUpload(folderId: Long = -1L): NavDirections =
        ActionVaultToUpload(folderId)

    public fun actionVaultToSettings(): NavDirections =
        ActionOnlyNavDirections(R.id.action_vault_to_settings)
  }

  /**
   * As a data class, two instances with the same folderId compare equal.
   */
  private data class ActionVaultToFiles(
    public val folderId: Long = -1L
  ) : NavDirections {
    public override val actionId: Int = R.id.action_vault_to_files

    /**
     * Each read builds a fresh Bundle, so actionVaultToFiles(5) always yields folderId = 5 under
     * the key "folderId".
     */
    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("folderId", this.folderId)
        return result
      }
  }

  private data class ActionVaultToUpload(
    public val folderId: Long = -1L
  ) : NavDirections {
    public override val actionId: Int = R.id.action_vault_to_upload

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        result.putLong("folderId", this.folderId)
        return result
      }
  }
}
