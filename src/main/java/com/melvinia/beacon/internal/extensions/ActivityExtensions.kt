/*
 * Extension functions on Activity for finishing with a result, navigating Up to the declared
 * parent activity, viewing a local file through a content Uri, launching the system document
 * picker and showing a one-button dialog. The picker's result comes back to the calling activity's
 * onActivityResult under BeaconBaseActivity.FILE_SELECT_REQUEST_CODE.
 */
package com.melvinia.beacon.internal.extensions

import android.app.Activity
import android.app.TaskStackBuilder
import android.content.Intent
import android.net.Uri
import android.webkit.MimeTypeMap
import androidx.appcompat.app.AlertDialog
import androidx.core.app.NavUtils
import androidx.core.content.FileProvider
import com.melvinia.beacon.internal.common.BeaconBaseActivity
import com.melvinia.beacon.internal.common.BeaconFileProvider
import java.io.File

internal fun Activity.finishWithResult(resultCode: Int) {
    // The result must be set before finish() so that it is delivered to the activity that started
    // this one.
    setResult(resultCode)
    finish()
}

internal fun Activity.getIntentStringExtra(key: String): String = intent.getStringExtra(key)

internal fun Activity.handleUpFromSecondary() {
    val upIntent: Intent? = NavUtils.getParentActivityIntent(this)
    // A null parent intent means the manifest declares no parent for this activity, so Up has
    // nowhere to go.
    if (upIntent == null) {
        throw IllegalStateException("No Parent Activity Intent")
    } else if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
        TaskStackBuilder.create(this)
            .addNextIntentWithParentStack(upIntent)
            .startActivities();
    } else {
        // CLEAR_TOP pops everything above an existing parent instance, and finish() removes this
        // activity as well.
        startActivity(upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}

internal fun Activity.openFileFromUri(uri: Uri) {
    val file = File(uri.path)

    // The authority must match the one the app's FileProvider is declared with;
    // FileProvider.getUriForFile throws if the file is outside its configured paths.
    val contentUri = FileProvider.getUriForFile(
        this,
        applicationContext.packageName + BeaconFileProvider.getAuthoritySuffix(),
        file
    )

    val mimeTypeMap = MimeTypeMap.getSingleton()
    val fileExtension = MimeTypeMap.getFileExtensionFromUrl(contentUri.toString())
    val mimeType = mimeTypeMap.getMimeTypeFromExtension(fileExtension)

    val intent = Intent(Intent.ACTION_VIEW)
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP

    // Without the read grant, the receiving app could not open the content Uri.
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    intent.setDataAndType(contentUri, if (mimeType != null && mimeType.isNotEmpty()) mimeType else "*/*")

    startActivity(Intent.createChooser(intent, "Select an application to open the file"))
}

internal fun Activity.openFileSelector() {
    val intent =
        Intent(Intent.ACTION_OPEN_DOCUMENT)
    // The picker allows a single selection, and CATEGORY_OPENABLE limits it to documents that can
    // be opened as streams.
    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
    intent.addCategory(Intent.CATEGORY_OPENABLE)
    intent.type = "*/*"

    startActivityForResult(
        intent,
        BeaconBaseActivity.FILE_SELECT_REQUEST_CODE
    )
}

internal fun Activity.showDialog(title: String, message: String, okButton: String = "Okay") {
    val alertDialog = AlertDialog.Builder(this).create()
    // The dialog closes on back, on a touch outside it, or on its one button.
    with(alertDialog) {
        setTitle(title)
        setCancelable(true)
        setCanceledOnTouchOutside(true)
        setMessage(message)
        setButton(
            AlertDialog.BUTTON_POSITIVE,
            okButton
        ) { dialog, _ -> dialog.dismiss() }
        show()
    }
}
