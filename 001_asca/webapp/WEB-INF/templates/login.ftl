<#import "/layout.ftl" as l>
<@l.page "Login">
<form class="ajax" method="post" action="/login">
<label>Server URL <input name="url" value="${(config.customerUrl)!}" required></label>
<label>User <input name="user" required></label>
<label>Password <input name="password" type="password" required></label>
<fieldset><legend>Proxy (optional)</legend>
<label>Host <input name="proxyHost" value="${(config.proxyHost)!}"></label>
<label>Port <input name="proxyPort" type="number" value="${(config.proxyPort)!0}"></label>
<label>User <input name="proxyUser" value="${(config.proxyUser)!}"></label>
<label>Password <input name="proxyPassword" type="password"></label>
</fieldset>
<button type="submit">Login</button>
</form>
<p>Version ${astraVersion!}</p>
</@l.page>
