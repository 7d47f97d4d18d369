/*
 * Flips a candidate's name in the activity's checked set, using the checked state captured when
 * the row was drawn.
 */
package gartario.app.kobo.browser

import gartario.app.kobo.data.ImportPlan

// チェックボックスの切替。表示時点の Candidate を持つ
internal class CheckboxToggle(
    private val isChecked: Boolean,
    private val activity: ImportActivity,
    private val candidate: ImportPlan.Candidate,
) : () -> Unit {
    override fun invoke() {
        // A true isChecked removes the name and a false isChecked adds it, so the stored state
        // decides the direction.
        if (isChecked) activity.checked.remove(candidate.name) else activity.checked.add(candidate.name)
    }
}
