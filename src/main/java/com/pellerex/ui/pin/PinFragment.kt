/*
 * Gates entry to the vault behind a six-digit PIN. Starting from the saved session, it refreshes
 * that session and asks the vault repository whether the account is initialized, opening a login,
 * registration or initialization dialog when needed. Digits typed on a built-in numpad collect in
 * `input`, and six digits are sent with the session to unlock before navigating to the dashboard.
 * Every server step goes through runWork, which keeps one Job at a time, disables the controls
 * while busy and turns failures into status text; a 401 clears the session and reopens login. The
 * `ready`, `work` and `dialog` state together decide whether key presses, unlock and the hidden
 * entry are accepted.
 */
package com.pellerex.ui.pin

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.os.Bundle
import android.text.InputFilter
import android.text.InputType
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.findNavController
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKeys

import com.pellerex.R
import com.pellerex.data.api.AuthFailure
import com.pellerex.data.local.AuthSessionStore
import com.pellerex.data.repository.AuthRepository
import com.pellerex.data.repository.VaultRepository
import com.pellerex.databinding.FragmentPinBinding
import com.pellerex.security.KekManager
import com.pellerex.ui.upload.UploadRuntime

import java.util.concurrent.CancellationException
import kotlin.math.abs

import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class PinFragment : Fragment() {
    private var _binding: FragmentPinBinding? = null
    /**
     * Throws outside the view's lifetime; code that can run after onDestroyView checks _binding
     * instead.
     */
    private val binding get() = _binding!!
    /**
     * Each access looks the store up again through AuthSessionStore.from, and `repository`
     * likewise builds a new VaultRepository each time.
     */
    private val store get() = AuthSessionStore.from(requireContext())
    private val repository get() = VaultRepository()
    /**
     * Digits typed so far, never more than six; emptied before each unlock call and in onStop.
     */
    private var input = ""
    /**
     * Set only once the server reports the account initialized or initialization succeeds; keypad,
     * unlock and the hidden entry all require it.
     */
    private var ready = false
    /**
     * The coroutine started by runWork; while it is active, further runWork calls are dropped.
     */
    private var work: Job? = null
    private var dialog: AlertDialog? = null
    private var hold: Runnable? = null
    /**
     * Owner of the session that existed when the view was created, captured before any re-login so
     * readLegacyPin can compare against it; null if there was no session or the read threw.
     */
    private var legacyOwnerId: Long? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentPinBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, state: Bundle?) {
        super.onViewCreated(view, state)
        legacyOwnerId = runCatching { store.read()?.userId }.getOrNull()
        UploadRuntime.pauseForLogout()
        KekManager.clear()
        setupPad()
        setupHiddenEntry()
    }

    override fun onStart() {
        super.onStart()
        prepareAccount()
    }

    /**
     * Runs on every onStart and when the status text is tapped after a failure. A failed refresh
     * is thrown by getOrThrow and reported by runWork; a successful one replaces the stored
     * session before the initialization check.
     */
    private fun prepareAccount() = runWork {
        ready = false
        val session = store.read() ?: run {
            showLogin()
            return@runWork
        }
        store.save(AuthRepository().refresh(session).getOrThrow())
        checkInitialization()
    }

    /**
     * Suspends and touches the binding, so it is only called from inside runWork actions.
     */
    private suspend fun checkInitialization() {
        if (repository.initialized()) {
            ready = true
            binding.statusText.text = "输入访问 PIN"
        } else {
            ready = false
            showInitialize()
        }
    }

    private fun showLogin() {
        val user = field("用户名")
        val pass = field("密码", true)
        // The submit lambda runs from the positive button; a failed require throws
        // IllegalArgumentException, which form turns into a toast while the dialog stays open.
        form("登录秘界", listOf(user, pass), "登录", onCancel = { findNavController().popBackStack() }) {
            val name = user.text.toString().trim()
            val secret = pass.text.toString()
            require(name.isNotEmpty() && secret.isNotEmpty()) { "请输入用户名和密码" }
            runWork {
                val result = AuthRepository().login(name, secret)
                // Only an AuthFailure flagged accountMissing leads to registration; every other
                // failure, of any type, is rethrown by getOrThrow into runWork.
                val failure = result.exceptionOrNull() as? AuthFailure
                if (failure?.accountMissing == true) {
                    dismissForm()
                    showRegistration(name, secret)
                } else {
                    store.save(result.getOrThrow())
                    dismissForm()
                    checkInitialization()
                }
            }
        }
    }

    /**
     * Reuses the name and password typed at login; cancelling rebuilds the login form with empty
     * fields.
     */
    private fun showRegistration(username: String, password: String) {
        val invitation = field("邀请码", true)
        form("创建账户", listOf(invitation), "创建并登录",
            message = "用户「$username」不存在，确认使用刚才的密码创建账户？",
            onCancel = { showLogin() }) {
            val code = invitation.text.toString().trim()
            require(code.isNotEmpty()) { "请输入邀请码" }
            runWork {
                val session = AuthRepository().register(username, password, code).getOrThrow()
                store.save(session)
                dismissForm()
                checkInitialization()
            }
        }
    }

    private fun showInitialize() {
        val account = field("账号密码", true)
        val first = field("设置 6 位 PIN", pin = true)
        val confirm = field("再次输入 PIN", pin = true)
        // A PIN kept locally by an older version is carried over and cannot be edited.
        val legacy = readLegacyPin()
        if (legacy != null) {
            first.setText(legacy)
            confirm.setText(legacy)
            first.isEnabled = false
            confirm.isEnabled = false
        }
        form("升级访问保护", listOf(account, first, confirm), "确认",
            message = "验证账号密码后启用服务端 PIN。此账号的其他设备也需要更新 APP。",
            onCancel = { findNavController().popBackStack() }) {
            val secret = account.text.toString()
            // Computed before the password check, so any IllegalArgumentException from PinSetup is
            // shown ahead of a missing-password message.
            val pin = PinSetup.initialPin(legacy, first.text.toString(), confirm.text.toString())
            require(secret.isNotEmpty()) { "请输入账号密码" }
            runWork {
                repository.initialize(secret, pin)
                dismissForm()
                // Runs only after the server call succeeds, so a failed initialize keeps the local
                // PIN for the next attempt.
                clearLegacyPin()
                ready = true
                binding.statusText.text = "请输入 PIN 解锁"
            }
        }
    }

    private fun showCreationVerification() {
        // Ignored unless the screen is unlocked and idle; clearing input keeps partly typed digits
        // from staying on the pad behind the dialog.
        if (!ready || work?.isActive == true || dialog != null) return
        input = ""
        drawDots()
        val password = field("账号密码", true)
        form("验证身份", listOf(password), "验证") {
            val secret = password.text.toString()
            require(secret.isNotEmpty()) { "请输入账号密码" }
            runWork {
                repository.verifyPassword(secret)
                dismissForm()
                // The verified password is handed to the next form in memory and reused by
                // createSecond.
                showSecondPin(secret)
            }
        }
    }

    private fun showSecondPin(password: String) {
        val first = field("设置另一个 6 位 PIN", pin = true)
        val confirm = field("再次输入 PIN", pin = true)
        form("创建第二空间", listOf(first, confirm), "创建") {
            val pin = matchingPin(first, confirm)
            runWork {
                repository.createSecond(password, pin)
                dismissForm()
                // After the second space is created, KekManager is cleared and the pad emptied so
                // a PIN must be entered afresh.
                KekManager.clear()
                input = ""
                drawDots()
                binding.statusText.text = "创建成功，请输入 PIN"
            }
        }
    }

    private fun unlock() {
        // The PIN is copied and input cleared before the call, so a failed attempt leaves an empty
        // pad rather than the old digits.
        if (!ready || input.length != 6 || work?.isActive == true) return
        val pin = input
        input = ""
        drawDots()
        runWork {
            // A missing session throws IllegalStateException, which runWork shows by its own
            // message instead of mapping it to an AuthFailure.
            repository.unlock(checkNotNull(store.read()) { "请重新登录" }, pin)
            findNavController().navigate(R.id.action_pinFragment_to_vaultDashboardFragment)
        }
    }

    private fun runWork(action: suspend () -> Unit) {
        if (work?.isActive == true) return
        // Launched in the view lifecycle scope, so destroying the view cancels the job.
        work = viewLifecycleOwner.lifecycleScope.launch {
            binding.statusText.text = "正在验证…"
            setBusy(true)
            try {
                action()
            } catch (e: CancellationException) {
                // Rethrown so a cancel from onStop or view destruction is not shown as an error.
                throw e
            } catch (e: Exception) {
                // Validation errors show their own message; other errors are mapped to an auth failure.
                val failure = if (e !is IllegalArgumentException && e !is IllegalStateException) {
                    AuthFailure.from(e)
                } else {
                    null
                }
                // For example, an IllegalStateException carrying a message shows that text as is,
                // another exception shows the message of its mapped AuthFailure, and a null
                // message falls back to the generic retry text.
                binding.statusText.text = failure?.message ?: e.message ?: "操作失败，请重试"
                if (dialog != null) {
                    // An open dialog hides the status text, so the same message is repeated as a
                    // toast.
                    Toast.makeText(requireContext(), binding.statusText.text, Toast.LENGTH_LONG).show()
                }
                // A 401 is treated as a dead session: local state and stored session are dropped
                // and the login form reopened.
                if (failure?.code == 401) {
                    ready = false
                    AuthRepository().logout()
                    store.clear()
                    dismissForm()
                    showLogin()
                } else if (!ready && dialog == null) {
                    binding.statusText.text = "${binding.statusText.text}，点击重试"
                }
            } finally {
                // The view may already be destroyed when the job finishes or is cancelled.
                if (_binding != null) setBusy(false)
            }
        }
    }

    private fun setBusy(busy: Boolean) {
        for (i in 0 until binding.numpad.childCount) binding.numpad.getChildAt(i).isEnabled = !busy
        dialog?.getButton(AlertDialog.BUTTON_POSITIVE)?.isEnabled = !busy
        dialog?.getButton(AlertDialog.BUTTON_NEGATIVE)?.isEnabled = !busy
    }

    private fun form(
        title: String,
        fields: List<EditText>,
        positive: String,
        message: String? = null,
        onCancel: () -> Unit = {},
        submit: () -> Unit
    ) {
        // At most one form is open; any earlier one is dismissed first.
        dismissForm()
        val content = LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20.dp(), 8.dp(), 20.dp(), 0)
            fields.forEach { addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)) }
        }
        val created = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
            .setView(ScrollView(requireContext()).apply { addView(content) }).setCancelable(false)
            .setNegativeButton("取消") { _, _ -> dismissForm(); onCancel() }
            .setPositiveButton(positive, null).create()
        // Typed secrets are wiped on every dismiss, and `dialog` is cleared only if it still
        // points at this dialog, so a late dismiss of an old one does not forget a newer one.
        created.setOnDismissListener { fields.forEach { it.text.clear() }; if (dialog == created) dialog = null }
        created.show()
        // Set after show() so that a failed validation keeps the dialog open.
        created.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only IllegalArgumentException is caught here; the work that submit starts reports
            // its own errors through runWork.
            try {
                submit()
            } catch (e: IllegalArgumentException) {
                Toast.makeText(requireContext(), e.message, Toast.LENGTH_SHORT).show()
            }
        }
        dialog = created
    }

    private fun dismissForm() {
        dialog?.dismiss()
        dialog = null
    }

    private fun field(hint: String, password: Boolean = false, pin: Boolean = false) =
        EditText(requireContext()).apply {
            this.hint = hint
            // PIN fields take masked digits, password fields masked text, others plain text.
            inputType = if (pin) InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            else if (password) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            else InputType.TYPE_CLASS_TEXT
            // PIN fields accept at most 6 characters, all other fields 128.
            filters = arrayOf(InputFilter.LengthFilter(if (pin) 6 else 128))
            // Field contents are kept out of saved instance state and out of autofill.
            isSaveEnabled = false
            importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_NO
        }

    private fun matchingPin(first: EditText, confirm: EditText) =
        PinSetup.confirmedPin(first.text.toString(), confirm.text.toString())

    private fun setupPad() {
        // Six dots, one per PIN digit, drawn by drawDots.
        for (i in 0 until 6) binding.pinDots.addView(View(requireContext()).apply {
            layoutParams = LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen.pin_dot_size), resources.getDimensionPixelSize(R.dimen.pin_dot_size))
                .apply { setMargins(6.dp(), 0, 6.dp(), 0) }
        })
        // Twelve keys fill the numpad grid in this order, with delete and confirm beside zero.
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "⌫", "0", "✓").forEach { key ->
            binding.numpad.addView(Button(requireContext()).apply {
                text = key; textSize = 20f
                setTextColor(ContextCompat.getColor(context, R.color.vault_text))
                setBackgroundColor(ContextCompat.getColor(context, R.color.vault_surface))
                layoutParams = GridLayout.LayoutParams().apply {
                    width = resources.getDimensionPixelSize(R.dimen.pin_key_size)
                    height = resources.getDimensionPixelSize(R.dimen.pin_key_size)
                    setMargins(8.dp(), 8.dp(), 8.dp(), 8.dp())
                }
                setOnClickListener {
                    if (!ready || dialog != null || work?.isActive == true) return@setOnClickListener
                    // With input "12345", pressing 6 gives "123456" and unlock runs at once; "✓"
                    // does nothing below six digits because unlock checks the length.
                    when (key) { "⌫" -> input = input.dropLast(1); "✓" -> unlock(); else -> if (input.length < 6) input += key }
                    drawDots(); if (input.length == 6) unlock()
                }
            })
        }
        binding.statusText.setOnClickListener { if (!ready && dialog == null) prepareAccount() }
        drawDots()
    }

    private fun drawDots() {
        // The safe call tolerates the dots not being added yet.
        for (i in 0 until 6) binding.pinDots.getChildAt(i)?.setBackgroundResource(
            if (i < input.length) R.drawable.pin_dot_filled else R.drawable.pin_dot_empty
        )
    }

    // Holding the title still for three seconds opens the second-space creation flow.
    @SuppressLint("ClickableViewAccessibility")
    private fun setupHiddenEntry() {
        var startX = 0f
        var startY = 0f
        // Finger movement within this platform slop still counts as holding still.
        val touchSlop = ViewConfiguration.get(requireContext()).scaledTouchSlop
        binding.pinTitle.setOnTouchListener { view, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    cancelHold()
                    startX = event.x
                    startY = event.y
                    // A fresh Runnable per press is stored in `hold` so cancelHold can remove
                    // exactly the pending one.
                    val action = Runnable { showCreationVerification() }
                    view.postDelayed(action, 3_000)
                    hold = action
                    true
                }
                MotionEvent.ACTION_MOVE -> {
                    // Movement past the slop on either axis cancels the pending hold.
                    if (abs(event.x - startX) > touchSlop ||
                        abs(event.y - startY) > touchSlop) {
                        cancelHold()
                    }
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    cancelHold()
                    true
                }
                else -> true
            }
        }
    }

    private fun cancelHold() {
        // Goes through _binding so it also works after the view has been destroyed.
        hold?.let { _binding?.pinTitle?.removeCallbacks(it) }
        hold = null
    }

    /**
     * Rounds to the nearest pixel: 20.dp() at density 2.0 gives 40.5, truncated to 40.
     */
    private fun Int.dp() = (this * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Opens the encrypted preferences file on every call, with a master key taken from or created
     * by MasterKeys.
     */
    private fun legacyPrefs() = EncryptedSharedPreferences.create(
        "vault_prefs_enc", MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC),
        requireContext(), EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    // The local PIN is only reused when it belongs to the account that was signed in on view creation.
    private fun readLegacyPin(): String? = runCatching {
        // The return leaves readLegacyPin itself with null; any exception inside also yields null
        // through getOrNull.
        val baseline = legacyOwnerId ?: return null
        if (store.read()?.userId != baseline) return null
        legacyPrefs().getString("pin", null)
    }.getOrNull()

    private fun clearLegacyPin() {
        legacyPrefs().edit().remove("pin").apply()
    }

    override fun onStop() {
        cancelHold()
        // Cancelling the job, closing the form and emptying input lets the next onStart begin from
        // a clean state.
        work?.cancel(); work = null
        dismissForm(); input = ""
        if (_binding != null) drawDots()
        super.onStop()
    }

    override fun onDestroyView() {
        cancelHold()
        dismissForm()
        super.onDestroyView()
        // Cleared after super so the binding is still usable during teardown above.
        _binding = null
    }
}
