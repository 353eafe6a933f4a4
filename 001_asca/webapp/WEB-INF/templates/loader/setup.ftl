<#import "/layout.ftl" as l>
<@l.page "Loader Setup">
<form id="setup">
<label>Installation name <input name="installationName"></label>
<label>Vendor <select name="vendor"><option value=""></option>
<#list vendors as v><option value="${v.vendor_code}">${v.vendor_name}</option></#list>
</select></label>
<label>Source <select name="fileType">
<option value="csv">CSV file</option><option value="fixed-width">Fixed width file</option><option value="jdbc">Database</option>
</select></label>
<fieldset data-for="csv fixed-width"><legend>Files</legend>
<label>Folder <input name="fileLocation"></label>
<label>Name prefix <input name="filePrefix"></label>
<label>Date format <input name="fileDateFormat" placeholder="yyyyMMdd"></label>
<label>Name suffix <input name="fileSuffix"></label>
<label>Extension <input name="fileExtension" placeholder="csv"></label>
<label data-for="csv">Example file <input type="file" id="examplefile"></label>
<button type="button" data-for="csv" onclick="asca.setup.readExample()">Read columns</button>
</fieldset>
<fieldset data-for="jdbc"><legend>Database</legend>
<label>Type <select name="dbProvider">
<option value="postgresql">PostgreSQL</option><option value="mysql">MySQL / MariaDB</option><option value="oracle">Oracle</option>
<option value="sqlserver">SQL Server (jTDS)</option><option value="microsoftsqlserver">SQL Server (Microsoft)</option><option value="msaccess">Access</option>
</select></label>
<label>Host <input name="dbHost"></label>
<label>Port <input name="dbPort"></label>
<label>Database / Access file name <input name="dbName"></label>
<label>Access folder <input name="fileLocation"></label>
<label>User <input name="dbUserName"></label>
<label>Password <input name="dbPassword" type="password"></label>
<label>Schema <input name="dbSchemaName"></label>
<label>Table or select <input name="dbSwipeTable" list="tables"></label><datalist id="tables"></datalist>
<label>Dynamic table <input name="dbIsDynamicTable" type="checkbox"></label>
<label>Table prefix <input name="dbTablePrefix"></label>
<label>Table date format <input name="dbTableFormat"></label>
<label>Table suffix <input name="dbTableSuffix"></label>
<button type="button" onclick="asca.setup.db('dbTestConnection')">Test connection</button>
<button type="button" onclick="asca.setup.db('fecthtables')">Fetch tables</button>
<button type="button" onclick="asca.setup.db('fecthcolumns')">Fetch columns</button>
</fieldset>
<fieldset><legend>Mapping</legend>
<table id="mapping"><tr><th>Source column</th><th>Field</th><th>Format</th><th>Width</th><th>In/Out values (IN=1,OUT=0)</th><th></th></tr></table>
<button type="button" onclick="asca.setup.addRow({})">Add column</button>
</fieldset>
<label>Notes <textarea name="notes"></textarea></label>
<button type="button" onclick="asca.setup.save()">Save</button>
</form>
<script>asca.setup.init(<#if config.mappingInfo??>${config.mappingJson}<#else>null</#if>);</script>
</@l.page>
