<%@ page contentType="text/html; charset=UTF-8" %><html>
<head><title>Error ${errorCode}</title></head>
<body>
<h1>Error ${errorCode}</h1>
<p>${errorMessage}</p>
</body>
</html>
