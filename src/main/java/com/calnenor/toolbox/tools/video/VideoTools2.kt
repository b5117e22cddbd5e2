package com.calnenor.toolbox.tools.video
