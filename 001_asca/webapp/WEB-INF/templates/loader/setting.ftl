<#import "/layout.ftl" as l>
<@l.page "Settings">
<ul>
<#if items??><#list items.children as item><li><a href="${item.href}">${item.title}</a></li></#list></#if>
</ul>
</@l.page>
