package com.moloco.ads;

import com.moloco.ads.http.HttpHeaders;

import java.util.Map;

/**
 * Ad metadata parsed from the response headers, plus the HTML body.
 */
public final class AdsResponse {

    private static final Integer defaultRefreshTime = 10*1000; //10 seconds

    private final String adType;
    final Integer height;
    final Integer width;
    private final Integer responseTime;
    final Integer refreshTime;
    private final String clickThroughUrl;

    String html;

    /**
     * height, width, responseTime and refreshTime must be decimal integers. A missing header
     * (null) or a non-numeric value makes parseInt throw NumberFormatException.
     */
    private AdsResponse(final String adType, final String height, final String width,
                        final String responseTime, final String refreshTime,
                        final String clickThroughUrl) {
        this.adType = adType;
        this.height = Integer.parseInt(height);
        this.width = Integer.parseInt(width);
        this.responseTime = Integer.parseInt(responseTime);
        // The header is in seconds and is converted to ms with a 10 s floor. For example, "3"
        // gives 3000 and becomes 10000, and "30" gives 30000. Values above 2147483 s overflow the
        // int multiplication.
        this.refreshTime = Math.max(Integer.parseInt(refreshTime)*1000, defaultRefreshTime);
        this.clickThroughUrl = clickThroughUrl;
    }

    public static AdsResponse fromResponse(Map<String, String> headers, byte[] response) {
        String adType = headers.get(HttpHeaders.X_AdType.headerName);
        String height = headers.get(HttpHeaders.X_Height.headerName);
        String width = headers.get(HttpHeaders.X_Width.headerName);
        String responseTime = headers.get(HttpHeaders.X_ResponseTime.headerName);
        String refreshTime = headers.get(HttpHeaders.X_RefreshTime.headerName);
        String clickThroughUrl = headers.get(HttpHeaders.X_ClickThrough.headerName);
        
        AdsResponse adsResponse = new AdsResponse(adType, height, width, 
                responseTime, refreshTime, clickThroughUrl);
        // The body is decoded with the platform default charset.
        adsResponse.html = new String(response);
        return adsResponse;
    }

    @Override
    public final String toString() {
        return "AdsResponse{" +
                "adType='" + adType + '\'' +
                ", height='" + height + '\'' +
                ", width='" + width + '\'' +
                ", responseTime='" + responseTime + '\'' +
                ", refreshTime='" + refreshTime + '\'' +
                ", clickThroughUrl='" + clickThroughUrl + '\'' +
                '}';
    }
}
