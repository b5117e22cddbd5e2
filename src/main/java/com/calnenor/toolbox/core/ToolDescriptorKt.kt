package com.calnenor.toolbox.core
