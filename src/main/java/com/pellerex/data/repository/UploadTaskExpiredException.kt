/*
 * Exception thrown when an upload task expires; its message says the local file was kept.
 */
package com.pellerex.data.repository

class UploadTaskExpiredException(taskId: Long) :
    IllegalStateException("上传任务 $taskId 已过期，请明确重新开始上传；本地文件已保留")
