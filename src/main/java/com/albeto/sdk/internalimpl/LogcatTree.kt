/*
 * A Timber debug tree that tags each line with the first stack frame outside Timber, this tree and
 * Logger, so that lines logged through Logger name the real caller.
 */
package com.albeto.sdk.internalimpl

import sdk.util.Logger
import timber.log.Timber

internal class LogcatTree : Timber.DebugTree() {

    /**
     * 自定义标签创建规则
     * 以 AlbetoSdk_ 为前缀，后接文件名；没有文件名时取简单类名。
     */
    override fun createStackElementTag(element: StackTraceElement): String {
        // For example, Foo.kt gives Foo; without a file name, the part of the class name after its
        // last dot is used.
        val projectName = element.fileName?.substringBefore(".") ?: if (element.className.isNotEmpty()) {
            element.className.substringAfterLast(".")
        } else {
            "Unknown"
        }


        return "AlbetoSdk_$projectName"
    }

    /***
     * 用真正调用方的堆栈位置生成 TAG。
     */
    override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
        // 1. 获取当前的堆栈
        val stackTrace = Throwable().stackTrace

        // 2. 遍历堆栈，跳过 Timber/Logger 的内部逻辑，直接定位到真正的业务类
        var actualElement: StackTraceElement? = null
        // If every frame matches one of the skipped prefixes, the tag passed in is used unchanged.
        for (element in stackTrace) {
            val className = element.className
            if (!className.startsWith("timber.log.") &&
                !className.startsWith(LogcatTree::class.java.name) &&
                !className.startsWith(
                    Logger::class.java.getName()
                )
            ) {
                actualElement = element
                break
            }
        }

        if (actualElement != null) {
            super.log(priority, createStackElementTag(actualElement), message, t)
        } else {
            super.log(priority, tag, message, t)
        }
    }

}
