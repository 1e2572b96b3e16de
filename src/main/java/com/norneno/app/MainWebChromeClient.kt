/*
 * Handles the WebView's file inputs, permission requests and JavaScript alert and confirm dialogs.
 * For a file input, onShowFileChooser saves the page's callback, turns the accept types into MIME
 * types, and launches ACTION_GET_CONTENT through a result launcher registered when the client is
 * built; that launcher then hands back one URI or null. Permission requests are granted only to
 * https pages whose host is BASE_HOST. Alert and confirm show AlertDialogs with buttons in the
 * theme's colorOnPrimary and answer the JsResult from a button press or a cancel.
 */
package com.norneno.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.TypedValue
import android.webkit.JsResult
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

/**
 * The result launcher is registered in the constructor, and registerForActivityResult must run
 * before the activity is STARTED, so this client has to be built early, such as in onCreate.
 */
class MainWebChromeClient(private val activity: MainActivity) : WebChromeClient() {
    /**
     * Holds the callback of the chooser that is open now; each new chooser replaces it.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    private val startForFileResult = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result: ActivityResult ->
        // Handle the chooser return
        val resultIntent = result.data
        // Return the result of the chooser activity
        if (result.resultCode == Activity.RESULT_OK) {
            if (resultIntent != null) {
                if (resultIntent.data != null) {
                    // Only the intent's single data URI is read, so the page gets one file at
                    // most.
                    filePathCallback?.onReceiveValue(arrayOf(resultIntent.data!!))
                    return@registerForActivityResult
                }
            }
        }
        // Every case except OK with a data URI answers null, so the WebView is never left waiting
        // for a reply.
        filePathCallback?.onReceiveValue(null)
    }

    //Handling input[type="file"] requests from JavaScript
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        val acceptTypes = fileChooserParams.acceptTypes
        getIntentChooser(filePathCallback, acceptTypes)
        // Returning true tells the WebView that this client will answer through the callback.
        return true
    }

    private fun getIntentChooser(filePathCallback: ValueCallback<Array<Uri>>, acceptTypes: Array<String>) {
        this.filePathCallback = filePathCallback
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            // The broad type combined with EXTRA_MIME_TYPES narrows the picker to the types the
            // page accepts.
            type = "*/*"
            putExtra(Intent.EXTRA_MIME_TYPES, getMimeTypesFromAcceptTypes(acceptTypes))
        }

        startForFileResult.launch(intent)
    }

    private fun getMimeTypesFromAcceptTypes(acceptTypes: Array<String>): Array<String> {
        val mimes = ArrayList<String>()
        val filterMap = MimeTypeMap.getSingleton()
        acceptTypes.forEach { acceptType ->
            val mimeType: String?
            if (acceptType.startsWith(".")) {
                // An extension is looked up without its dot, so ".pdf" becomes "pdf" and then
                // "application/pdf"; an unknown extension returns null and is skipped.
                mimeType = filterMap.getMimeTypeFromExtension(acceptType.substring(1))
            } else {
                mimeType = acceptType
            }
            if (mimeType != null) {
                mimes.add(mimeType)
            }
        }

        return mimes
            .filterNot { it.isBlank() }
            .ifEmpty { listOf("*/*") }
            .toTypedArray()
    }


    override fun onPermissionRequest(request: PermissionRequest) {
        // Grant the resources that pages of the app's own site ask for
        val origin = request.origin
        // The host must match exactly, so subdomains and plain http are denied; the port is not
        // checked.
        if (origin != null && origin.scheme == "https" && origin.host == BASE_HOST) {
            request.grant(request.resources);
        } else {
            request.deny();
        }
    }

    override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)

        builder.setPositiveButton(activity.getString(R.string.ok_button)) { _, _ ->
            result!!.confirm()
        }
        // Back or a tap outside the dialog still answers the page.
        builder.setOnCancelListener { result!!.cancel() }

        val typedValue = TypedValue()
        activity.theme.resolveAttribute(
            com.google.android.material.R.attr.colorOnPrimary,
            typedValue,
            true
        )
        val textColor = ContextCompat.getColor(
            activity,
            typedValue.resourceId
        )

        val dialog = builder.create()
        // Dialog buttons only exist once the dialog is shown, so they are coloured in the show
        // listener.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor)
            // An alert has no negative button; the dialog still holds its hidden view, so getButton
            // does not return null.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor)
        }
        dialog.show()

        // Returning true means this client handles the alert, and the page's script waits until
        // the result is confirmed or cancelled.
        return true
    }

    override fun onJsConfirm(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
        val builder = AlertDialog.Builder(activity)
        builder.setMessage(message)

        builder.setPositiveButton(activity.getString(R.string.ok_button)) { _, _ ->
            result!!.confirm()
        }

        builder.setNegativeButton(activity.getString(R.string.cancel_button)) { _, _ ->
            result!!.cancel()
        }
        // Back or a tap outside counts as Cancel, so the page's confirm() returns false.
        builder.setOnCancelListener { result!!.cancel() }

        // resourceId is what gets used, so the theme attribute has to point to a colour resource.
        val typedValue = TypedValue()
        activity.theme.resolveAttribute(
            com.google.android.material.R.attr.colorOnPrimary,
            typedValue,
            true
        )
        val textColor = ContextCompat.getColor(
            activity,
            typedValue.resourceId
        )

        val dialog = builder.create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(textColor)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(textColor)
        }
        dialog.show()

        return true
    }


}
