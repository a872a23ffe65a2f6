/*
 * Classifies URLs. internal accepts https pages on the portal host, except admin and download
 * paths. inviteAction matches one exact invite URL. external accepts https links with a host, tel
 * numbers of a limited form, and one route scheme.
 */
package ru.daltador.client;

import java.net.URI;

public final class LinkPolicy {
    public static boolean internal(String value) {
        try {
            URI uri = new URI(value);
            // Rejects non-https schemes, user info, ports other than the default or 443, and other
            // hosts. The host is compared case-insensitively.
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null
                    || (uri.getPort() != -1 && uri.getPort() != 443)
                    || !"client-portal.example".equalsIgnoreCase(uri.getHost())) return false;
            // Dot segments are resolved first, as the WebView does, and none climbs above the root.
            String path = uri.getPath() == null ? "/" : new URI(null, null, uri.getPath(), null)
                    .normalize().getPath().replaceFirst("^(/\\.\\.)+(?=/|$)", "");
            // The prefixes are tested on the normalized path: "/kabinet/../wp-admin" and
            // "/../wp-admin" both become "/wp-admin" and are rejected.
            return !path.startsWith("/wp-admin") && !path.startsWith("/downloads/");
        } catch (Exception ignored) {
            // Any string that fails to parse is not internal.
            return false;
        }
    }

    public static final String INVITE_URL = "https://client-portal.example/kabinet/";
    public static final String INVITE_TEXT =
            "Приглашаю в «Твой гараж»! Здесь можно арендовать подъёмник или место для "
            + "самостоятельного ремонта и детейлинга автомобиля. Выбирай удобное время:\n"
            + INVITE_URL;
    /**
     * Exact string match, so any extra parameter or fragment fails.
     */
    public static boolean inviteAction(String value) {
        return (INVITE_URL + "?garage_action=invite").equals(value);
    }

    public static boolean external(String value) {
        try {
            URI uri = new URI(value);
            String scheme = uri.getScheme();
            if ("https".equalsIgnoreCase(scheme)) {
                return uri.getHost() != null && uri.getRawUserInfo() == null;
            }
            if ("tel".equalsIgnoreCase(scheme)) {
                String phone = uri.getSchemeSpecificPart();
                // 5 to 24 digits, spaces, parentheses or hyphens, with an optional leading plus:
                // "12-34-56" passes, "123" fails.
                return phone.matches("\\+?[0-9 ()-]{5,24}");
            }
            if ("yandexnavi".equalsIgnoreCase(scheme)) {
                // This scheme is accepted only with that exact raw authority.
                return "build_route_on_map".equals(uri.getRawAuthority());
            }
        } catch (Exception ignored) {}
        return false;
    }
}
