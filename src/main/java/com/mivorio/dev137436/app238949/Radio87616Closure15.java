package com.mivorio.dev137436.app238949;

final class Radio87616Closure15 implements com.mivorio.dev137436.app238949.MetadataFetchTask.Listener
{
    final Radio87616 radio;
    final AudioItem item;

    Radio87616Closure15(Radio87616 radio, AudioItem item)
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
    public final void onLookupError(String html, int error)
    {
        switch (error)
        {
            case -3:
            case -1:
                radio.lastBadHtml = html;
                break;
        }
    }
}
