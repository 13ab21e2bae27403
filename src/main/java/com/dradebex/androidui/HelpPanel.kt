package com.dradebex.androidui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import com.dradebex.androidui.ui.blue.BlueGroup
import com.dradebex.androidui.ui.blue.BlueUiDimensions

/**
 * Help: where the common actions live, the preview scope, the documentation link and the app
 * version with the software update check.
 */
@Composable
internal fun HelpPanel(onAction: (String) -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(bottom = BlueUiDimensions.gap),
        verticalArrangement = Arrangement.spacedBy(BlueUiDimensions.gap),
    ) {
        ContentCard(panelTitle(Panel.HELP), "Android / Quest 共用界面的操作说明。") {
            DocsButton(LocalUriHandler.current)
        }
        BlueGroup(blueLocalizedText("常用操作")) {
            ValueRow("动作校准", "右侧常用控制区")
            ValueRow("动作输出、骨架、重定向", "底部 Tab，单面板显示")
            ValueRow("节点信息", "点击顶部节点数量")
            ValueRow("设置", "顶部齿轮")
        }
        BlueGroup(blueLocalizedText("当前 UI 预览范围")) {
            ValueRow("动捕核心", "暂未接入，使用 mock")
            ValueRow("3D", "静态 Ogre Vulkan SurfaceView")
            ValueRow("Quest 头显定位", "暂不读取")
        }
        BlueGroup(blueLocalizedText("当前版本")) {
            // The row's own label is ignored; the action always sends the update-check word.
            ActionRow(stringResource(R.string.ui_check_software_update), BuildConfig.VERSION_NAME, CheckSoftwareUpdateAction(onAction))
        }
    }
}
