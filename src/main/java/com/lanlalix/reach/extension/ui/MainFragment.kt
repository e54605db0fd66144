/*
 * Keeps the main screen behind three gates before showing whether the service is online: license
 * acceptance, the SEND_SMS permission, and READ_PHONE_STATE once the user has asked for it. Each
 * onStart runs checkAppPermissionsAndLicense, which shows the checking panel and stops at the
 * first gate that is not passed; the license dialog, the permission dialogs and the permission
 * launcher's result all call back into it. A denied permission result either re-runs the check
 * with explanatory dialogs or opens the app's settings page, depending on how fast the result came
 * back after a timed launch. Once every gate passes, checkServiceState polls the service and swaps
 * the checking panel for the good or bad panel. On resume, an API token passed in the activity
 * intent is saved only after the user confirms.
 */
package com.lanlalix.reach.extension.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.PermissionChecker
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.lanlalix.reach.extension.MainActivity
import com.lanlalix.reach.extension.R
import com.lanlalix.reach.extension.core.settings.SettingsProvider
import com.lanlalix.reach.extension.databinding.DialogLicenseBinding
import com.lanlalix.reach.extension.databinding.FragmentMainBinding
import com.lanlalix.reach.library.core.ReachConstants
import com.lanlalix.reach.library.core.helpers.PackageHelper
import com.lanlalix.reach.library.core.helpers.VersionHelper
import com.lanlalix.reach.library.core.intent.IntentConstants
import com.lanlalix.reach.library.core.service.ReachServiceProvider
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

class MainFragment : Fragment() {

    /**
     * Set in onCreateView and cleared in onDestroyView, so the binding getter throws if it is used
     * outside that window.
     */
    private var _binding: FragmentMainBinding? = null
    private var _licenseAlertDialog: AlertDialog? = null
    /**
     * Set by checkReadPhoneStatePermission and cleared by the cancel button of the permission
     * dialog; only while it is true does a dialog pass of the full check ask for READ_PHONE_STATE
     * again.
     */
    private var _isReadPhoneStatePermissionRequested: Boolean = false

    /**
     * Registered in onViewCreated, which runs before onStart, so it exists before
     * checkAppPermissionsAndLicense can launch it.
     */
    private lateinit var _permissionActivity: ActivityResultLauncher<String>
    /**
     * Set only for launches that allow opening settings; getPermissionActivityExecutionTime reads
     * it once and clears it.
     */
    private var _permissionActivityRequestTime: Date? = null

    private var _permissionDialog: AlertDialog? = null

    private val binding get() = _binding!!

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        this._binding = FragmentMainBinding.inflate(inflater, container, false)
        val root: View = binding.root
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val context = requireContext()
        ReachServiceProvider.initSsl(context, "")

        this.registerActivityResults()
        this.initInterface()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private fun initInterface() {
        val me = this
        this.binding.partGood.buttonOpenReachApp.setOnClickListener {
            // If getLaunchIntent returns null, the click does nothing.
            val intent = PackageHelper.getLaunchIntent(ReachConstants.GOOGLE_PLAY_PACKAGE, me.requireContext().packageManager)
            if (intent != null) {
                startActivity(intent)
            }
        }

        this.binding.partGood.buttonRequestReadPhoneStatePermission.setOnClickListener {
            // Passing false launches the system request directly without timing it, so a denial
            // gives a null execution time and re-runs the check with dialogs; the flag set here
            // then brings up the READ_PHONE_STATE dialog with its cancel button.
            checkReadPhoneStatePermission(false)
        }

        binding.textViewVersion.text = "v" + VersionHelper.getVersion(this.requireContext())
    }

    private fun registerActivityResults() {
        val me = this
        this._permissionActivity = registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) { isGranted: Boolean ->
            if (isGranted) {
                me.checkAppPermissionsAndLicense()
            } else {
                // Example: a timed launch denied after 120 ms gives 120 < 300 and opens settings;
                // a denial after 800 ms, or an untimed launch (null), re-runs the check with
                // dialogs.
                val permissionActivityExecutionTime = me.getPermissionActivityExecutionTime()
                if (permissionActivityExecutionTime == null || permissionActivityExecutionTime >= 300) {
                    me.checkAppPermissionsAndLicense(true)
                } else {
                    me.openApplicationSettings()
                }
            }
        }
    }

    private fun launchPermissionActivity(allowOpenSettings: Boolean, permission: String) {
        if (allowOpenSettings) {
            // Only requests started from a permission dialog are timed.
            this._permissionActivityRequestTime = Date()
        }

        this._permissionActivity.launch(permission)
    }

    override fun onStart() {
        super.onStart()
        // Runs each time the fragment starts again, including on return from the settings page
        // opened by openApplicationSettings.
        this.checkAppPermissionsAndLicense()
    }

    /**
     * With the default false, a missing SEND_SMS is requested straight through the launcher; true
     * shows the explanatory dialogs instead.
     */
    private fun checkAppPermissionsAndLicense(showPermissionDialogs: Boolean = false) {
        this.binding.partGood.layout.visibility = View.GONE
        this.binding.partBad.layout.visibility = View.GONE
        this.binding.partChecking.layout.visibility = View.VISIBLE

        // The license comes first; accepting it calls this method again, so the permission checks
        // run only after acceptance.
        if (!this.isLicenseAccepted()) {
            this.showLicenseDialog()
            return
        }

        // Closes any earlier permission dialog so that repeated runs do not stack dialogs.
        this.dismissAlertDialog(this._permissionDialog)

        if (!checkSendSmsPermission(showPermissionDialogs)) {
            return
        }

        //Check READ_PHONE_STATE permission - not required, request manually.
        if (this._isReadPhoneStatePermissionRequested) {
            // READ_PHONE_STATE is optional: outside a dialog pass, or before the user has asked
            // for it, the permission row in the good panel handles it instead.
            if (showPermissionDialogs) {
                if (!this.checkReadPhoneStatePermission(true)) {
                    return
                }
            }
        }

        updateReadPhoneStatePermissionVisibility()

        this.checkServiceState()
    }

    private fun updateReadPhoneStatePermissionVisibility() {
        val readPhonePermissionState = PermissionChecker.checkSelfPermission(
            this.requireContext(), Manifest.permission.READ_PHONE_STATE
        )
        this.binding.partGood.linearLayoutPermission.visibility = if (readPhonePermissionState == PermissionChecker.PERMISSION_GRANTED) {
            View.GONE
        } else {
            View.VISIBLE
        }

    }

    private fun checkServiceState() {
        // The counter runs from 5 down to 0, so the service is polled at most six times, 500 ms
        // apart (about 3 s).
        val maxCheck = 5;
        var checkCounter = maxCheck;

        val me = this;
        // Polling runs on the IO dispatcher and switches to Main for every view change.
        lifecycleScope.launch(Dispatchers.IO) {

            while (checkCounter >= 0) {
                if (ReachServiceProvider.getInstance().isOnline()) {
                    withContext(Dispatchers.Main) {
                        me.binding.partChecking.layout.visibility = View.GONE
                        me.binding.partGood.layout.visibility = View.VISIBLE
                    }
                    return@launch
                }

                withContext(Dispatchers.Main) {
                    // The checking panel stays visible during the earlier polls; the bad panel
                    // appears only if the last poll, at counter 0, is still offline.
                    if (checkCounter == 0) {
                        me.binding.partBad.layout.visibility = View.VISIBLE
                        me.binding.partChecking.layout.visibility = View.GONE
                    }
                }

                --checkCounter
                // Trace: the polls at 5, 4 and 3 fail, and the counter drops 5→4→3→2, so the
                // service start is requested once, after the third failed poll.
                if (checkCounter == 2) {
                    me.startService();
                }

                delay(500)
            }
        }
    }

    private fun checkReadPhoneStatePermission(allowOpenSettings: Boolean): Boolean {
        // Marks the permission as asked for, so later dialog passes of the full check include it.
        this._isReadPhoneStatePermissionRequested = true;
        val permission = Manifest.permission.READ_PHONE_STATE
        if (PermissionChecker.checkSelfPermission(this.requireContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
            if (allowOpenSettings) {
                // The third argument adds a cancel button, whose handler clears the flag and
                // re-runs the check, so this permission can be declined.
                this.showRequestPermissionDialog(
                    permission, R.layout.dialog_request_permissions_read_phone_state, true
                )
            } else {
                this.launchPermissionActivity(false, permission)
            }

            // False means a request is pending; the caller stops and waits for the launcher result
            // or the dialog.
            return false;
        }

        return true;
    }

    private fun checkSendSmsPermission(allowOpenSettings: Boolean): Boolean {
        val permission = Manifest.permission.SEND_SMS
        if (PermissionChecker.checkSelfPermission(this.requireContext(), permission) != PermissionChecker.PERMISSION_GRANTED) {
            if (allowOpenSettings) {
                // No cancel button here, so requesting the permission is the only way out of this
                // dialog.
                this.showRequestPermissionDialog(
                    permission, R.layout.dialog_request_permissions_send_sms
                )
            } else {
                this.launchPermissionActivity(false, permission)
            }

            return false;
        }

        return true;
    }

    private fun startService() {
        // The cast throws if the fragment is hosted by any other activity.
        val mainActivity = requireActivity() as MainActivity
        mainActivity.startService()
    }

    private fun isLicenseAccepted(): Boolean {
        var isLicenseShown = false;

        // runBlocking waits for the launched read to finish, so the value returned is the stored
        // flag; the calling thread is blocked meanwhile.
        runBlocking {
            launch {
                isLicenseShown = SettingsProvider().isLicenseMessageShown()
            }
        }

        return isLicenseShown
    }

    override fun onResume() {
        super.onResume()
        this.checkCommands()
    }

    private fun checkCommands() {
        val intent = requireActivity().intent
        // The extra is checked on every resume; a null or empty token shows nothing.
        if (intent.hasExtra(IntentConstants.SetApiToken)) {
            val newApiToken = intent.getStringExtra(IntentConstants.SetApiToken)
            if (newApiToken.isNullOrEmpty()) {
                return
            }

            this.showAuthApiTokenDialog(newApiToken)
        }
    }

    private fun showAuthApiTokenDialog(newApiToken: String) {
        val me = this

        // Either button finishes the activity; the positive one first saves the token, blocking
        // until the write completes.
        val fn = DialogInterface.OnClickListener { dialog, id ->
            when (id) {
                DialogInterface.BUTTON_POSITIVE -> {
                    runBlocking {
                        launch {
                            SettingsProvider().setApiToken(newApiToken)
                        }
                    }

                    me.requireActivity().finish();
                }

                DialogInterface.BUTTON_NEGATIVE -> me.requireActivity().finish()
            }
        }

        val builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle("Authorise Application")
            .setMessage("Are you sure you want to authorise application?")
            .setCancelable(false)
            .setPositiveButton("YES", fn)
            .setNegativeButton("NO", fn)

        builder.show()
    }

    private fun showRequestPermissionDialog(
        permission: String,
        dialogLayoutResourceId: Int,
        allowClose: Boolean = false
    ) {
        this.dismissAlertDialog(this._permissionDialog)
        val me = this
        // The permission is checked again at click time; if it was granted meanwhile, the dialog
        // just closes without re-running the check.
        val fn = DialogInterface.OnClickListener { dialog, id ->
            when (id) {
                DialogInterface.BUTTON_POSITIVE -> {
                    val state = PermissionChecker.checkSelfPermission(
                        me.requireContext(), permission
                    )
                    if (state != PermissionChecker.PERMISSION_GRANTED) {
                        me.launchPermissionActivity(true, permission)
                    }
                }

                DialogInterface.BUTTON_NEGATIVE -> {
                    me._isReadPhoneStatePermissionRequested = false
                    me.checkAppPermissionsAndLicense()
                }
            }
        }

        var builder = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.dialog_request_permission_permission_request)
            .setView(dialogLayoutResourceId)
            .setPositiveButton(
                this.getString(R.string.permission_request_request), fn
            )
            .setCancelable(false)

        if (allowClose) {
            builder = builder.setNegativeButton(
                this.getString(R.string.permission_request_cancel),
                fn
            )
        }

        val dialog = builder.create();
        dialog.show()

        // Kept so that the next check or dialog can dismiss it.
        this._permissionDialog = dialog;
    }

    private fun dismissAlertDialog(alertDialog: AlertDialog?) {
        // A null or hidden dialog is ignored.
        if (alertDialog?.isShowing == true) {
            alertDialog.dismiss();
        }
    }

    /**
     * Returns the milliseconds since the timed launch and clears the stored time, so a later
     * untimed result yields null.
     */
    private fun getPermissionActivityExecutionTime(): Long? {
        val requestTime = this._permissionActivityRequestTime
        if (requestTime != null) {
            this._permissionActivityRequestTime = null
            return Date().time - requestTime.time
        }
        return null
    }

    private fun openApplicationSettings() {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The package-scheme URI opens the details page for this app.
        val uri = Uri.fromParts("package", requireContext().packageName, null)
        intent.data = uri
        startActivity(intent)
    }

    private fun showLicenseDialog() {
        this.dismissAlertDialog(this._licenseAlertDialog)

        val me = this;
        // Only a positive button is set and the dialog cannot be cancelled, so accepting is the
        // only way to close it.
        val fn = DialogInterface.OnClickListener { dialog, id ->
            when (id) {
                DialogInterface.BUTTON_POSITIVE -> {
                    runBlocking {
                        launch {
                            SettingsProvider().setLicenseMessageAsShown()
                        }
                    }

                    // Re-runs the check so that the flow moves on to the permissions.
                    me.checkAppPermissionsAndLicense()
                }
            }
        }

        val dialogView = View.inflate(this.requireContext(), R.layout.dialog_license, null)
        val dialogViewBinding = DialogLicenseBinding.bind(dialogView);
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle("License Agreement")
            .setView(dialogView)
            .setPositiveButton(this.getString(R.string.fragment_base_license_i_accept), fn)
            .setCancelable(false)
            .create()

        // Both links open the URL from a string resource with ACTION_VIEW, leaving the license
        // dialog open.
        dialogViewBinding.btnTermsOfUse.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(me.getString(R.string.url_terms_of_use))
            me.startActivity(i)
        }

        dialogViewBinding.btnPrivacyPolicy.setOnClickListener {
            val i = Intent(Intent.ACTION_VIEW)
            i.data = Uri.parse(me.getString(R.string.url_privacy_policy))
            me.startActivity(i)
        }

        dialog.show()

        this._licenseAlertDialog = dialog
    }
}
