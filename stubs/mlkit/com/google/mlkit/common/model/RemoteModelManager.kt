// Stand-in for ML Kit's model manager (com.google.mlkit:common), which no registry here serves.
// Only the members the app calls. Downloaded models are kept for real, one file a language under
// the app's files/mlkit_models; a download writes that file at once, with no network.
package com.google.mlkit.common.model

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.nl.translate.TranslateRemoteModel
import java.io.File

class DownloadConditions private constructor() {
    class Builder {
        fun build() = DownloadConditions()
    }
}

class RemoteModelManager private constructor(private val dir: File) {
    fun getDownloadedModels(type: Class<TranslateRemoteModel>): Task<Set<TranslateRemoteModel>> =
        Tasks.forResult((dir.list() ?: emptyArray()).map { TranslateRemoteModel.Builder(it).build() }.toSet())

    fun download(model: TranslateRemoteModel, conditions: DownloadConditions): Task<Void?> {
        dir.mkdirs()
        File(dir, model.language).writeText(model.language)
        return Tasks.forResult(null)
    }

    companion object {
        internal var context: Context? = null

        fun getInstance() = RemoteModelManager(File(checkNotNull(context) { "ML Kit is not initialised" }.filesDir, "mlkit_models"))
    }
}

/** Hands the application context to ML Kit when the app starts, as ML Kit's own provider does. */
class MlKitInitProvider : ContentProvider() {
    override fun onCreate(): Boolean {
        RemoteModelManager.context = context?.applicationContext
        return true
    }
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(u: Uri): String? = null
    override fun insert(u: Uri, v: ContentValues?): Uri? = null
    override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}
