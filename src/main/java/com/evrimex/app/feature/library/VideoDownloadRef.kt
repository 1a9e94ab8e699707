/*
 * Adapts the view model's download method into a plain function value.
 */
package com.evrimex.app.feature.library

class VideoDownloadRef(private val receiver: VideoViewModel) : (String?, (MediaSource) -> Unit) -> Unit {
    override fun invoke(id: String?, onSource: (MediaSource) -> Unit) = receiver.download(id, onSource)
}
