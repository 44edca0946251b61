/*
 * Renders a support card body: a padded column with a white heading, then five fixed
 * question-and-answer pairs shown as an accordion. Each pair keeps its own remembered expanded
 * flag. Tapping a row flips that flag, which swaps the arrow icon and shows or hides the grey
 * answer. Thin dividers separate the entries, with none after the last.
 */
package com.talrario.android.cabinet.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val SupportCardContent: @Composable ColumnScope.() -> Unit = content@{
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = "Частые вопросы", fontSize = 16.sp, fontWeight = FontWeight.Medium, color = Color.White)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Each pair is question to answer, and list order is display order. The
                        // divider check below matches on question text, so each question must stay
                        // unique.
                        val faqs = listOf(
                            "Как подключить VPN?" to "Откройте приложение, выберите сервер и нажмите большую кнопку подключения.",
                            "Не работает подключение" to "Попробуйте сменить протокол в настройках (Hysteria2 → AmneziaWG → VLESS).",
                            "Как активировать ключ?" to "В личном кабинете выберите 'Активировать ключ' и введите 16-значный код.",
                            "Сколько устройств можно подключить?" to "Зависит от тарифа: до 3 на Базовом, до 5 на Профи.",
                            "Как отменить подписку?" to "Напишите в поддержку или используйте кнопку 'Деактивировать' в настройках."
                        )
                        faqs.forEach { (q, a) ->
                            val expanded = remember { mutableStateOf(false) }
                            // clickable comes before padding, so the whole padded area, including
                            // the 8 dp above and below, responds to taps.
                            Column(modifier = Modifier.fillMaxWidth().clickable { expanded.value = !expanded.value }.padding(vertical = 8.dp)) {
                                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                                    // Weight 1 gives the question all the width the icon leaves,
                                    // so long text wraps instead of pushing the arrow off the row.
                                    Text(q, color = Color.White, fontSize = 14.sp, modifier = Modifier.weight(1f))
                                    Icon(
                                        if (expanded.value) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                                        contentDescription = null,
                                        tint = Color.Gray
                                    )
                                }
                                if (expanded.value) {
                                    Spacer(modifier = Modifier.height(4.dp))
                                    Text(a, color = Color.Gray, fontSize = 13.sp)
                                }
                            }
                            // Looks up the entry's index by question text and draws a divider
                            // unless it is the last. With five entries, indices 0 to 3 are below 4
                            // and get one, while index 4 does not.
                            if (faqs.indexOfFirst { it.first == q } < faqs.size - 1) Divider(color = Color(0xFF333333), modifier = Modifier.padding(vertical = 4.dp))
                        }
                    }
                }
