package com.mivorio.dev137436.app238949;

final class Radio87616Closure17 implements Runnable
{
    final Radio87616 radio;
    final AudioItem item;

    Radio87616Closure17(Radio87616 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio87616.clearTrackInfo(radio);
        Radio87616.resetTrackInfoState(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio87616.populateTrackInfo(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
