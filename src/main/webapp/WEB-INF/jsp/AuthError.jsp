<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.utils.ResourcesUtil, com.calvodex.servicedesk.security.XSSEncoder" %>
<% response.setStatus(HttpServletResponse.SC_FORBIDDEN); %>
<!DOCTYPE html>
<html>
<head><title>403</title></head>
<body>
<h1><%= XSSEncoder.getInstance().encodeHTML(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.autherror.message")) %></h1>
</body>
</html>
