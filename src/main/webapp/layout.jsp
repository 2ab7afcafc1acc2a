<%@ page contentType="text/html; charset=UTF-8" %><html>
<head><title>${layoutAttributes.title}</title></head>
<body>
<% if (request.getAttribute("template") != null) { %><jsp:include page="/${template}" /><% } %>
</body>
</html>
