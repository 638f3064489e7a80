<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.ResourceBundle, com.adventnet.persistence.Row, com.adventnet.servicedesk.utils.ResourcesUtil, com.calvodex.servicedesk.security.XSSEncoder" %>
<%
    ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
    XSSEncoder enc = XSSEncoder.getInstance();
%>
<!DOCTYPE html>
<html>
<head><title><%= enc.encodeHTML(bundle.getString("sdp.rcsettings.title")) %></title></head>
<body>
<h1><%= enc.encodeHTML((String) request.getAttribute("tabName")) %></h1>
<h2><%= enc.encodeHTML(bundle.getString("sdp.rcsettings.title")) %></h2>
<ul>
<%
    Iterator rows = (Iterator) request.getAttribute("rdsList");
    while (rows != null && rows.hasNext()) {
        Row row = (Row) rows.next();
        Object name = row.get("DISPLAYNAME") != null ? row.get("DISPLAYNAME") : row.get("NAME");
        boolean enabled = Boolean.TRUE.equals(row.get("ISENABLED"));
%>
<li><%= enc.encodeHTML(String.valueOf(name)) %>: <%= enc.encodeHTML(bundle.getString(enabled ? "sdp.rcsettings.enabled" : "sdp.rcsettings.disabled")) %>
 <a href="RCSettings.do?action=changeStatus&amp;rdsId=<%= row.get("RDSID") %>&amp;changeStatus=<%= !enabled %>"><%= enc.encodeHTML(bundle.getString(enabled ? "sdp.rcsettings.disable" : "sdp.rcsettings.enable")) %></a></li>
<%
    }
%>
</ul>
</body>
</html>
