/*
 * Decides, for the upload service, which run binding is current and when the service may stop
 * itself. command records the newest startId. bind reuses the current Binding for an equal key
 * unless that binding was already stopped. stop passes the newest startId to stopSelfResult.
 */
package com.pellerex.ui.upload

class UploadServiceCoordinator {
    class Binding(val key: UploadRunKey)
    private var latestStartId = 0
    private var current: Binding? = null
    private var stopped: Binding? = null
    fun command(startId: Int) { latestStartId = startId }
    /**
     * A new Binding clears stopped, so a rebind after a stop gets a fresh identity that can stop
     * again.
     */
    fun bind(key: UploadRunKey): Binding = current?.takeIf { it.key == key && it !== stopped } ?: Binding(key).also { current = it; stopped = null }
    fun isCurrent(binding: Binding, active: UploadRunKey?) = current === binding && binding.key == active
    fun canCancel(requested: UploadRunKey?, active: UploadRunKey?) = requested != null && requested == active && current?.key == requested && current !== stopped
    fun stop(binding: Binding, active: UploadRunKey?, stopSelfResult: (Int) -> Boolean): Boolean {
        // When stopSelfResult returns false, stopped is left unchanged so a later call can try
        // again.
        if (!isCurrent(binding, active) || binding === stopped || !stopSelfResult(latestStartId)) return false
        stopped = binding
        return true
    }
    fun afterCommand(binding: Binding?, active: UploadRunKey?, state: UploadState, stopSelfResult: (Int) -> Boolean): Boolean {
        if (binding === null) return false
        // Only Idle, Complete, Paused and Failed try to stop; any other state keeps the service
        // running.
        return (
            state is UploadState.Idle ||
                state is UploadState.Complete ||
            state is UploadState.Paused ||
                state is UploadState.Failed
            ) &&
            stop(binding, active, stopSelfResult)
    }
    fun shouldPauseOnDestroy(binding: Binding, active: UploadRunKey?) = isCurrent(binding, active) && binding !== stopped
}
