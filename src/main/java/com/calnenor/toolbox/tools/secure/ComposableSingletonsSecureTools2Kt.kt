package com.calnenor.toolbox.tools.secure

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.calnenor.toolbox.design.GroupCard
import com.calnenor.toolbox.design.PrimaryButton
import com.calnenor.toolbox.ui.ResultBox
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each lambda is created once here and reused on every recomposition instead of being rebuilt by
 * its caller.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$SecureTools2Kt` {
    internal val lambda_1: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1869535960, false, `ComposableSingletons$SecureTools2Kt$1`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_2: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1836010853, false, `ComposableSingletons$SecureTools2Kt$2`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_3: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1856942442, false, `ComposableSingletons$SecureTools2Kt$3`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_4: Function2<Composer, Int, Unit> =
        composableLambdaInstance(796009831, false, `ComposableSingletons$SecureTools2Kt$4`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_5: Function2<Composer, Int, Unit> =
        composableLambdaInstance(148895282, false, `ComposableSingletons$SecureTools2Kt$5`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_6: Function2<Composer, Int, Unit> =
        composableLambdaInstance(687536897, false, `ComposableSingletons$SecureTools2Kt$6`.INSTANCE) as Function2<Composer, Int, Unit>
    internal val lambda_7: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1027580833, false, `ComposableSingletons$SecureTools2Kt$7`.INSTANCE) as Function2<Composer, Int, Unit>
    /**
     * A plain lambda with no stable key, so it gets a new instance only if this object is
     * re-created.
     */
    internal val lambda_8: @Composable () -> Unit = { ReportSection() }
}

// Report card: the button starts building the report in the background and the result is shown below.
@Suppress("UNCHECKED_CAST")
@Composable
private fun ReportSection() {
    val context = LocalContext.current
    // Jobs launched from this scope are cancelled when ReportSection leaves composition.
    val scope = rememberCoroutineScope()
    // An empty report means nothing has run yet, and the result box stays hidden.
    val report = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Column {
        GroupCard(
            content = rememberComposableLambda(
                724320374, true, `ComposableSingletons$SecureTools2Kt$8$1$1`(busy, report)
            ) as @Composable ColumnScope.() -> Unit
        )
        // Disabled while busy, so a second tap cannot start a parallel job. Busy and the status
        // text are set before launch so the UI updates at once.
        PrimaryButton("生成报告", enabled = !busy.value, onClick = {
            busy.value = true
            report.value = "正在遍历本机目录…"
            scope.launch(
                block = `ComposableSingletons$SecureTools2Kt$8$1$2$1$1`(context, report, busy, null)
                    as suspend CoroutineScope.() -> Unit
            )
        })
        if (report.value.isNotEmpty()) {
            ResultBox(report.value)
        }
    }
}
