package com.velnodex.admanagement;

import com.velnodex.admanagement.internal.AnalyticPayload;
import com.velnodex.admanagement.internal.JSONParser;
import com.velnodex.admanagement.net.HttpConnection;
import com.velnodex.admanagement.net.HttpRequest;
import com.velnodex.admanagement.net.HttpResponse;
import com.velnodex.admanagement.util.YoLog;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SessionVOD extends SessionSeekable
{
    private static final Pattern PATTERN_SCHEME = Pattern.compile("(.+?://)");

    /**
     * Creates an {@link SessionVOD} instance via asynchronous initialization.
     *
     * @param   manifestUrl             URL of the manifest.
     * @param   sessionProperties       Session configuration.
     * @param   createdCallback         Session instance completion listener.
     */
    public static void create(
            String manifestUrl,
            SessionProperties sessionProperties,
            EventListener<Session> createdCallback)
    {

        // Construction and initialisation run on the shared executor; the callback is invoked from
        // the HTTP response handler, not from this thread.
        Session.EXECUTOR.submit(() -> new SessionVOD(sessionProperties).initialiseSession(manifestUrl, createdCallback));

    }

    protected SessionVOD(SessionProperties sessionProperties)
    {
        super(sessionProperties);

        setPlaybackPolicyHandler(new DefaultPlaybackPolicyHandler(PlaybackMode.VOD));
    }


    void initialiseSession(String url, EventListener<Session> createdCallback)
    {

        YoLog.trace("sdk init");

        setPlaybackUrl(url);

        HttpRequest httpRequest = new HttpRequest(
                url, getSessionProperties().getCustomHttpHeaders(), getSessionProperties().getUserAgent(), getSessionProperties().getRequestTimeout());

        HttpConnection.get(httpRequest, (rsp) -> {
            HttpResponse rspPayload = rsp.getPayload();

            // JSON responses and VMAP responses take separate initialisation paths; the created
            // callback fires in every case, after the session status is set.
            if (rspPayload.isSuccess()) {
                if (JSONParser.isJSON(rspPayload.getContentType())) {
                    initialiseFromJsonResponse(rspPayload);
                }
                else {
                    parseAnalyticPayload(rspPayload.getContent());
                }
            }
            else {
                YoLog.e(Constant.getLogTag(), "VMAP request failed, url: " + url + ", status: " + rspPayload.getStatus() + ", error: " + rspPayload.getErrorCode());
                completeWithStatus(SessionState.FAILED, getResponseErrorStatus(rspPayload));
            }

            createdCallback.handle(new Event<>(this));
        });
    }


    void parseAnalyticPayload(byte[] content)
    {
        // Cleared first so only errors from this parse are recorded.
        getParsingErrorsList().clear();

        AnalyticPayload analyticPayload = AnalyticParser.parse(content, this);

        if (analyticPayload != null && analyticPayload.isValid()) {
            String scheme = findScheme(getPlaybackUrl());
            initialiseFromAnalyticData(analyticPayload, scheme);
            // Placeholder ad breaks are resolved asynchronously after initialisation
            if (analyticPayload.hasPlaceholderAdBreak()) {
                // The session is reported initialised before placeholder breaks are fulfilled; the
                // fetch then runs on the executor.
                completeWithStatus(SessionState.INITIALISED, -22);
                // fetch the extra analytic data for the session
                EXECUTOR.submit(this::fetchPlaceholderFulfilment);
            } else {
                completeWithStatus(SessionState.INITIALISED, 0);
            }
        } else {
            // A null payload yields status -20, while a payload that parsed but is invalid yields
            // 0, both as NO_ANALYTICS.
            logVmapParseWarning(analyticPayload);
            if (analyticPayload == null) {
                completeWithStatus(SessionState.NO_ANALYTICS, -20);
            } else {
                completeWithStatus(SessionState.NO_ANALYTICS, 0);
            }
        }
    }


    void fetchPlaceholderFulfilment()
    {
        YoLog.d(2, Constant.getLogTag(), "Found partial VMAP");

        // Only the last linear break's ad tag URI is used to fetch fulfilment, so that break is
        // expected to be a placeholder.
        String adTagUri = mLinearAdBreaks.get(mLinearAdBreaks.size() - 1).getAdTagURI();

        if (HttpConnection.getUrl(adTagUri) == null) {
            YoLog.e(Constant.getLogTag(), "adTagURI for partial ad break empty or malformed");
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK, this);

            // The error is kept on the session only when no observer is registered to receive the
            // callback.
            if (getReportsManager().isObserversEmpty()) mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
            return;
        }

        HttpRequest httpRequest = new HttpRequest(
                adTagUri, getSessionProperties().getCustomHttpHeaders(), getSessionProperties().getUserAgent(), getSessionProperties().getRequestTimeout());

        HttpConnection.get(httpRequest, (rsp) -> {
            HttpResponse response = rsp.getPayload();
            if (response.isSuccess()) {
                handlePlaceholderWithBreak(response.getContent());
            } else {
                getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK, this);

                if (getReportsManager().isObserversEmpty()) mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
            }
        });

    }


    void handlePlaceholderWithBreak(byte [] data)
    {
        boolean error = false;
        getParsingErrorsList().clear();
        AnalyticPayload analyticPayload = AnalyticParser.parse(data,false,this);

        if (!mParsingErrors.isEmpty()) {
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.PARSING_ERROR, this);
        }

        // A null payload and a partial replacement are both reported as an unresolved break;
        // parsing errors are raised separately beforehand.
        if (analyticPayload != null && replacePlaceholderAdbreaks(analyticPayload.getLinearAdBreaks())) {
            getReportsManager().raiseAnalyticUpdateCallback(this);
        } else {
            error = true;
        }
        if (error) {
            YoLog.e(Constant.getLogTag(), "Merging into placeholder ad break(s) failed");
            getReportsManager().raiseSessionErrorCallback(AnalyticEventObserver.SessionError.UNRESOLVED_BREAK, this);

            if (getReportsManager().isObserversEmpty()) mUnresolvedBreakErrors.add(new UnresolvedBreakErrors.Error());
        }
    }


    /**
     * Returns false if any placeholder has no fulfilled break with exactly the same start time;
     * matched ones are still replaced in place.
     */
    boolean replacePlaceholderAdbreaks(List<AdBreak> linearBreaks)
    {
        boolean replaced = true;
        for (int i=0; i<mLinearAdBreaks.size(); i++) {
            AdBreak originalAdBreak = mLinearAdBreaks.get(i);
            if (originalAdBreak.isPlaceholder()) {
                for (AdBreak fulfilledAdBreak : linearBreaks) {
                    if (fulfilledAdBreak.getStart() == originalAdBreak.getStart()) {
                        mLinearAdBreaks.set(i, fulfilledAdBreak);
                        break;
                    }
                }
                // if we didn't manage to replace this ad break then report failure to caller
                if (mLinearAdBreaks.get(i).isPlaceholder()) replaced = false;
            }
        }
        // the thing we want to signal is if there's any remaining placeholders, but this reads the other way.
        if (!replaced) YoLog.e(Constant.getLogTag(), "At least one placeholder ad break was not fulfilled");
        return replaced;
    }


    static String findScheme(String url)
    {
        Matcher m = PATTERN_SCHEME.matcher(url);
        if (m.find()) {
            return m.group(1);
        }

        // No scheme found, so assume an http:// scheme for the host
        YoLog.w(Constant.getLogTag(), "Unable to match scheme in primary Url, assuming: http://");
        return "http://";
    }


    static void logVmapParseWarning(AnalyticPayload payload)
    {
        String message = String.format("Unable to parse VMAP data:%n - Stream duration:%s%n" +
                        " - Host node:%s%nHost suffix:%s",
                payload != null ? payload.getStreamDuration() : "null",
                payload != null ? payload.getHostNode() : "null",
                payload != null ? payload.getHostSuffix() : "null");
        YoLog.d(2, Constant.getLogTag(), message);
    }


    /**
     * Find out the content position (i.e playhead minus the time spent so far in breaks)
     *
     * @param playhead The playhead position
     *
     * @return The corresponding content position for the given playhead.
     */
    public long getContentPositionForPlayhead(long playhead)
    {
        // If this is not initialised, return 0
        if (this.getDuration() == 0 || playhead == 0) return 0;

        // If there are no breaks, return the same playhead time
        if (mLinearAdBreaks.isEmpty()) return playhead;

        // If the playhead is within a break, then set it immediately after the break
        for (AdBreak adBreak : mLinearAdBreaks) {
            if (adBreak.getStart() <= playhead && playhead < (adBreak.getStart() + adBreak.getDuration())) {
                playhead = adBreak.getStart() + adBreak.getDuration();
                break;
            }
        }

        long contentPosition = playhead;

        // if the playhead has not passed any breaks, then its content position is the same as the playhead
        // if there are breaks in the past, each one will be subtracted from the content position
        for (int i=0; i<mLinearAdBreaks.size(); i++) {
            // Assumes breaks are ordered by start; the loop stops at the first break not before
            // the playhead.
            if (mLinearAdBreaks.get(i).getStart() < playhead) {
                contentPosition -= mLinearAdBreaks.get(i).getDuration();
            }
            else { // breaks are in sequence
                break;
            }
        }
        return contentPosition;
    }


    /**
     * Inverse mapping: each break starting at or before the running playhead adds its duration,
     * e.g. content 30000 with breaks at 0 and 60000 of 30000 each gives 60000, then 90000.
     */
    public long getPlayheadForContentPosition(long contentPosition)
    {
        // If there are no breaks, return the same time
        if (mLinearAdBreaks.isEmpty()) return contentPosition;

        long playhead = contentPosition;
        int i = 0;

        // Iterate through the breaks until we exceed the playhead being sought
        for (; i<mLinearAdBreaks.size(); i++)
        {
            if (mLinearAdBreaks.get(i).getStart() <= playhead) {
                // add in the break duration
                playhead += mLinearAdBreaks.get(i).getDuration();
            }
            else {
                break;
            }
        }
        return playhead;
    }


    @Override
    public void setAdBreaksInactivePriorTo(long playhead)
    {
        super.setAdBreaksInactivePriorTo(playhead);
    }


    @Override
    public PlaybackMode getPlaybackMode()
    {
        return PlaybackMode.VOD;
    }


    @Override
    public void onPlayerEvent(PlaybackEventHandler.PlayerEvent eventArgs, long playhead)
    {
        // If we have seeked, set a flag so we can process this at the next timebase event
        if (eventArgs == PlaybackEventHandler.PlayerEvent.SEEK   ||
                eventArgs == PlaybackEventHandler.PlayerEvent.ADVERT_SKIP ||
                eventArgs == PlaybackEventHandler.PlayerEvent.ADVERT_REWIND)
        {
            // Only sets a flag; the seek is resolved on the next heartbeat against the last
            // recorded playhead.
            mDidSeek = true;
        }

        super.onPlayerEvent(eventArgs, playhead);
    }


    @Override
    public void onPlayheadUpdate(long playhead)
    {
        // Ad tracking runs before the base class sees the update.
        handleHeartbeat(playhead);
        super.onPlayheadUpdate(playhead);
    }


    void initialiseFromAnalyticData(AnalyticPayload analyticPayload, String scheme)
    {
        // The playback URL is rebuilt from the scheme of the original URL plus the payload's host
        // node and suffix.
        setPlaybackUrl(scheme + analyticPayload.getHostNode() + analyticPayload.getHostSuffix());
        setDuration(analyticPayload.getStreamDuration());
        setIdentifier(analyticPayload.getSessionIdentifier());

        mLinearAdBreaks.addAll(analyticPayload.getLinearAdBreaks());
        mNonLinearAdBreaks.addAll(analyticPayload.getNonLinearAdBreaks());
        mDisplayAdBreaks.addAll(analyticPayload.getDisplayAdBreaks());

        YoLog.d(64,Constant.getLogTag(),analyticPayload.toString(true));
    }

}
