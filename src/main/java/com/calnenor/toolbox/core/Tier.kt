package com.calnenor.toolbox.core

// 工具实现所属的档次。
enum class Tier { PURE, SYSTEM, MEDIA, MODEL }
