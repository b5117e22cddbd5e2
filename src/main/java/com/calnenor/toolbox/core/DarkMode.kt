package com.calnenor.toolbox.core

/** 深色界面的选择，按 ordinal 存；SYSTEM 跟随系统。 */
enum class DarkMode { SYSTEM, LIGHT, DARK }
