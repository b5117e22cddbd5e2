package com.calnenor.toolbox.tools.play
