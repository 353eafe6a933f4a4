<#import "/layout.ftl" as l>
<@l.page "Authorization Info">
<table>
<tr><th>Server URL</th><td>${configuration.customerUrl!}</td></tr>
<tr><th>Authorization id</th><td>${configuration.authorizationId!}</td></tr>
<tr><th>Provisioned</th><td>${configuration.provisioned?c}</td></tr>
<tr><th>Data path</th><td>${configuration.dataPath!}</td></tr>
<tr><th>Proxy</th><td>${configuration.proxyHost!}<#if configuration.proxyHost?has_content>:${configuration.proxyPort?c}</#if></td></tr>
</table>
</@l.page>
