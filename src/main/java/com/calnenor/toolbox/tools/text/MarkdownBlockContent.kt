/*
 * Draws Markdown source as a vertical run of Compose text blocks inside the caller's column. The
 * source comes from a MutableState, so editing it recomposes this function, which parses the text
 * again with TextTools2.mdParse. Each parsed block is styled by its kind, and every kind except
 * CODE passes its text through the inline formatter built from the theme tokens. Spacing, font
 * sizes and colors come from CalnenorTokens, so a theme change restyles every block.
 */
package com.calnenor.toolbox.tools.text

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calnenor.toolbox.design.CalnenorTokens

@Composable
internal fun ColumnScope.MarkdownBlockContent(
  srcDelegate: MutableState<String>,
  tokens: CalnenorTokens,
) {
  // Reading srcDelegate.value here subscribes this composition to the state, and each change
  // parses the whole source again.
  TextTools2.mdParse(srcDelegate.value).forEach { block ->
    // Inline formatter, rebuilt only when the tokens change.
    val inline = remember(tokens) {
      { text: String ->
        TextTools2.mdInline(text, tokens.tint, tokens.fill, tokens.tertiaryLabel)
      }
    }
    when (block.kind) {
      TextTools2.MdKind.H -> {
        Text(
          text = inline(block.text),
          fontSize = when (block.level) {
            1 -> 22
            2 -> 19
            3 -> 17
            else -> 15
          }.sp,
          fontWeight = FontWeight.Bold,
          color = tokens.label,
          modifier = Modifier.padding(
            top = if (block.level <= 2) 10.dp else 6.dp,
            bottom = 2.dp,
          ),
        )
      }
      TextTools2.MdKind.P -> {
        Text(
          text = inline(block.text),
          fontSize = 14.sp,
          color = tokens.label,
          modifier = Modifier.padding(vertical = 3.dp),
        )
      }
      TextTools2.MdKind.UL -> {
        Row(Modifier.padding(vertical = 2.dp)) {
          // The marker sits in a fixed 16dp column, so the item text lines up from one item to the
          // next.
          Text(
            text = "\u2022",
            color = tokens.secondaryLabel,
            modifier = Modifier.width(16.dp),
          )
          Text(
            text = inline(block.text),
            fontSize = 14.sp,
            color = tokens.label,
          )
        }
      }
      TextTools2.MdKind.OL -> {
        Row(Modifier.padding(vertical = 2.dp)) {
          Text(
            text = "\u2013",
            color = tokens.secondaryLabel,
            modifier = Modifier.width(16.dp),
          )
          Text(
            text = inline(block.text),
            fontSize = 14.sp,
            color = tokens.label,
          )
        }
      }
      TextTools2.MdKind.QUOTE -> {
        // The padding before the background is a margin outside the fill, and the padding after it
        // insets the text inside the rounded box.
        Text(
          text = inline(block.text),
          fontSize = 14.sp,
          color = tokens.secondaryLabel,
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(tokens.fill, RoundedCornerShape(8.dp))
            .padding(10.dp),
        )
      }
      TextTools2.MdKind.CODE -> {
        Text(
          text = block.text,
          fontSize = 12.sp,
          fontFamily = FontFamily.Monospace,
          color = tokens.label,
          modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(tokens.fill, RoundedCornerShape(10.dp))
            .padding(10.dp),
        )
      }
      TextTools2.MdKind.HR -> {
        // Vertical padding adds 8dp of space above and below the rule, and only the inner 1dp
        // carries the separator color.
        Spacer(
          Modifier
            .fillMaxWidth()
            .padding(vertical = 8.dp)
            .height(1.dp)
            .background(tokens.separator),
        )
      }
    }
  }
}
