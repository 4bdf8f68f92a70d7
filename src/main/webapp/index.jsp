<%@ page contentType="text/html; charset=UTF-8" import="com.calsalor.sso.sp.agent.web.WebAgent" %><%
    // The SP's protected page: WebAgent signs the user in through the IdP, or signs them out.
    WebAgent agent = new WebAgent();
    if (request.getParameter("logout") != null) {
        agent.redirectLogout(request, response);
        return;
    }
    String message = request.getParameter("SsoReturnValue");
    if (message == null && agent.requestAuthentication(request, response) && response.isCommitted()) {
        return;
    }
    Object user = session.getAttribute("RathonSSO_USER_ID");
%><!DOCTYPE html>
<html><head><meta charset="UTF-8"/><title>SP</title></head>
<body>
<% if (message != null) { %>
<p>Sign-in failed: <%= message.replace("&", "&amp;").replace("<", "&lt;") %></p>
<p><a href="index.jsp">Sign in</a></p>
<% } else if (user == null) { %>
<p>You are not signed in.</p>
<p><a href="index.jsp">Sign in</a></p>
<% } else { %>
<p>Signed in as <%= user.toString().replace("&", "&amp;").replace("<", "&lt;") %>.</p>
<p><a href="index.jsp?logout=1&amp;RelayState=<%= java.net.URLEncoder.encode(request.getRequestURL().toString(), "UTF-8") %>">Sign out</a></p>
<% } %>
</body></html>
