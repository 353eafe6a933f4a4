<#macro page title>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>ASCA - ${title}</title>
<script src="/resources/asca.js"></script>
</head>
<body>
<#if authenticated!false>
<nav><a href="/home">Home</a> <a href="/loader/setup">Loader setup</a> <a href="/setting">Settings</a> <a href="/logout">Logout</a></nav>
</#if>
<h1>${title}</h1>
<div id="page-message"></div>
<#nested>
</body>
</html>
</#macro>
<#macro date value=""><#if value?has_content>${value?string("dd MMM yyyy HH:mm:ss")}</#if></#macro>
