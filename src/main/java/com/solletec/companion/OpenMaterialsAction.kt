/*
 * Opens materials for the lesson held by the LessonContent screen given at construction.
 */
package com.solletec.companion

internal class OpenMaterialsAction(
    private val viewModel: AppViewModel,
    private val screen: Screen.LessonContent,
) : () -> Unit {
    override fun invoke() {
        viewModel.openMaterials(screen.lesson)
    }
}
