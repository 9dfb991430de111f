@file:JvmName("LanPages")

package app.lorrevel.ui2

/**
 * The editor page as the bank screen serves it: marked as a local editor (and a child's editor),
 * so its scripts show only the bank routes such a server has and wait for the app's token.
 */
fun injectLocalEditorScripts(indexHtml: String, childEditor: Boolean): String =
    indexHtml.replace(
        "<html lang=\"zh-CN\">",
        "<html lang=\"zh-CN\" class=\"local-editor" + (if (childEditor) " child-editor" else "") + "\">",
    )
