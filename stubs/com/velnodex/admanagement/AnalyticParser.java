package com.velnodex.admanagement;

import com.velnodex.admanagement.internal.AnalyticPayload;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stand-in for the SSAI SDK's VMAP parser (the SDK is not served by any registry). It reads IAB VMAP 1.0 with VAST
 * InLine ads, plus one extension of this stand-in: {@code <vmap:Extension type="stream" id=".." duration="HH:MM:SS.mmm"
 * hostNode=".." urlSuffix=".." suppress="event,..|all"/>} under the root's {@code vmap:Extensions}, giving the session
 * identifier, stream duration, playback host and path, and the beacons the ad server fires itself. A break at
 * {@code timeOffset="end"} is the postroll; an AdSource with a {@code vmap:AdTagURI} is a placeholder; an Ad with a VAST
 * {@code <Extension type="filler"/>} is a filler; parse errors go to the session's parsing errors.
 */
public final class AnalyticParser {
    private AnalyticParser() {}

    public static AnalyticPayload parse(byte[] data, Session session) {
        return parse(data, true, session);
    }

    /** @param primary whether this is the session's own VMAP, which carries the stream extension. */
    public static AnalyticPayload parse(byte[] data, boolean primary, Session session) {
        List<String> errors = session.getParsingErrorsList();
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
        } catch (Exception e) {
            errors.add("VMAP not parsed: " + e.getMessage());
            return null;
        }
        int duration = 0;
        String hostNode = null, hostSuffix = null, identifier = null;
        for (Element extension : children(child(root, "Extensions"), "Extension")) {
            if (primary && "stream".equals(extension.getAttribute("type"))) {
                duration = (int) time(extension.getAttribute("duration"), 0, errors);
                hostNode = attr(extension, "hostNode");
                hostSuffix = attr(extension, "urlSuffix");
                identifier = attr(extension, "id");
                session.getReportsManager().setSuppressed(extension.getAttribute("suppress"));
            }
        }
        List<AdBreak> linear = new ArrayList<>(), nonLinear = new ArrayList<>(), display = new ArrayList<>();
        for (Element element : children(root, "AdBreak")) {
            AdBreak adBreak = parseBreak(element, duration, errors);
            if (adBreak != null) {
                adBreak.postParse(session.getReportsManager());
                (adBreak.getAdBreakType() == AdBreak.BreakType.LINEAR ? linear
                        : adBreak.getAdBreakType() == AdBreak.BreakType.NONLINEAR ? nonLinear : display).add(adBreak);
            }
        }
        return new AnalyticPayload(duration, hostNode, hostSuffix, identifier, linear, nonLinear, display);
    }

    private static AdBreak parseBreak(Element element, int streamDuration, List<String> errors) {
        Element source = child(element, "AdSource");
        List<Advert> adverts = new ArrayList<>();
        int duration = 0;
        for (Element ad : children(child(child(source, "VASTAdData"), "VAST"), "Ad")) {
            Advert advert = parseAdvert(ad, adverts.size() + 1, errors);
            if (advert != null) {
                adverts.add(advert);
                duration += advert.getDuration();
            }
        }
        boolean end = "end".equals(element.getAttribute("timeOffset"));
        long start = end ? (streamDuration > 0 ? streamDuration - duration : -1) : time(element.getAttribute("timeOffset"), streamDuration, errors);
        Element extensions = child(element, "Extensions");
        AdBreak adBreak = new AdBreak(start, duration, end ? "postroll" : null, reports(child(element, "TrackingEvents")),
                AdBreak.getBreakTypeFromString(attr(element, "breakType")), attr(element, "breakId"),
                extensions == null ? null : new XmlNode(extensions), text(child(source, "AdTagURI")));
        adBreak.setAdverts(adverts);
        if (adBreak.isValid() || adBreak.isPlaceholder()) {
            return adBreak;
        }
        errors.add("AdBreak " + adBreak.getIdentifier() + " is invalid");
        return null;
    }

    private static Advert parseAdvert(Element ad, int index, List<String> errors) {
        Element inLine = child(ad, "InLine"), creative = null, linear = null;
        for (Element candidate : children(child(inLine, "Creatives"), "Creative")) {
            if ((linear = child(candidate, "Linear")) != null) {
                creative = candidate;
                break;
            }
        }
        int duration = linear == null ? -1 : (int) time(text(child(linear, "Duration")), 0, errors);
        if (duration < 0) {
            errors.add("Ad " + ad.getAttribute("id") + " has no InLine linear creative with a duration");
            return null;
        }
        Map<String, TrackingReport> reports = reports(child(linear, "TrackingEvents"));
        reports.put("impression", new TrackingReport("impression", 0, texts(children(inLine, "Impression"))));
        List<VASTProperty> universalAdIds = new ArrayList<>();
        for (Element id : children(creative, "UniversalAdId")) {
            universalAdIds.add(new VASTProperty(text(id)));
        }
        Element clicks = child(linear, "VideoClicks");
        LinearCreative linearCreative = new LinearCreative(attr(creative, "id"), text(child(clicks, "ClickThrough")),
                new TrackingReport("clickTracking", 0, texts(children(clicks, "ClickTracking"))), universalAdIds);
        boolean interactive = child(child(linear, "MediaFiles"), "InteractiveCreativeFile") != null;
        boolean filler = false;
        for (Element extension : children(child(inLine, "Extensions"), "Extension")) {
            filler |= "filler".equals(extension.getAttribute("type"));
        }
        String skipOffset = linear.getAttribute("skipoffset");
        String mediaId = attr(creative, "adId");
        return new Advert(attr(ad, "id"), mediaId == null ? attr(ad, "id") : mediaId,
                ad.hasAttribute("sequence") ? Integer.parseInt(ad.getAttribute("sequence").trim()) : index, duration,
                skipOffset.isEmpty() ? -1 : time(skipOffset, duration, errors), filler, linearCreative,
                interactive ? new Creative(attr(creative, "id")) : null, reports);
    }

    /* Tracking elements grouped by event into reports. */
    private static Map<String, TrackingReport> reports(Element trackingEvents) {
        Map<String, List<String>> urls = new LinkedHashMap<>();
        for (Element tracking : children(trackingEvents, "Tracking")) {
            urls.computeIfAbsent(tracking.getAttribute("event"), k -> new ArrayList<>()).add(text(tracking));
        }
        Map<String, TrackingReport> reports = new HashMap<>();
        urls.forEach((event, list) -> reports.put(event, new TrackingReport(event, 0, list)));
        return reports;
    }

    /* HH:MM:SS[.mmm], "start" or a percentage of total, in milliseconds; -1 when unreadable. */
    private static long time(String value, long total, List<String> errors) {
        try {
            if ("start".equals(value)) {
                return 0;
            }
            if (value.endsWith("%")) {
                return Math.round(Double.parseDouble(value.substring(0, value.length() - 1)) * total / 100);
            }
            String[] parts = value.trim().split(":");
            return Math.round((Long.parseLong(parts[0]) * 3600 + Long.parseLong(parts[1]) * 60 + Double.parseDouble(parts[2])) * 1000);
        } catch (RuntimeException e) {
            errors.add("Unreadable time: " + value);
            return -1;
        }
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getLocalName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String attr(Element element, String name) {
        return element == null || !element.hasAttribute(name) ? null : element.getAttribute(name);
    }

    private static String text(Element element) {
        return element == null ? null : element.getTextContent().trim();
    }

    private static List<String> texts(List<Element> elements) {
        List<String> list = new ArrayList<>();
        for (Element element : elements) {
            list.add(text(element));
        }
        return list;
    }
}
