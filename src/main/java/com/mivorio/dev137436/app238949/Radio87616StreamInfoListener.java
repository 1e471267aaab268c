/*
 * Connects a stream metadata lookup to the radio screen: a result goes straight to
 * Radio87616.showTrackInfo, and an error at most records the stream.
 */
package com.mivorio.dev137436.app238949;

final class Radio87616StreamInfoListener implements MetadataFetchTask.Listener
{
    final Radio87616 radio;
    final AudioItem item;

    Radio87616StreamInfoListener(Radio87616 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(ShoutcastInfo info)
    {
        Radio87616.showTrackInfo(radio, item, info);
    }

    @Override
    public final void onLookupError(String streamUri, int error)
    {
        // Only ERROR_UNPARSABLE and ERROR_NOT_STATUS_PAGE store the uri in lastBadHtml; any other
        // code falls through the switch, and no dialog is touched.
        switch (error)
        {
            case MetadataFetchTask.ERROR_UNPARSABLE:
            case MetadataFetchTask.ERROR_NOT_STATUS_PAGE:
                radio.lastBadHtml = streamUri;
                break;
        }
    }
}
