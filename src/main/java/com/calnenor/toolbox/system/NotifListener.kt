package com.calnenor.toolbox.system

import android.service.notification.NotificationListenerService

/**
 * 通知监听服务的登记项：只为让本应用出现在系统「通知使用权」列表里、可以被用户放行，
 * 通知监听工具据此显示授权状态；它本身不读也不存任何通知。
 */
class NotifListener : NotificationListenerService()
