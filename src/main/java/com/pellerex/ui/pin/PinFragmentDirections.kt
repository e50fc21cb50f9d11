/*
 * Supplies the navigation action from the PIN screen to the vault dashboard as a NavDirections
 * with no arguments.
 */
package com.pellerex.ui.pin

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.pellerex.R

public class PinFragmentDirections private constructor() {
  public companion object {
    public fun actionPinFragmentToVaultDashboardFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_pinFragment_to_vaultDashboardFragment)
  }
}
