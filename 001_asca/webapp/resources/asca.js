// Page scripts of the agent: AJAX forms, home refresh and the loader setup form.
var asca = {
    message: function (text, ok) {
        var box = document.getElementById('page-message');
        box.textContent = text || '';
        box.className = ok ? 'success' : 'error';
    },

    // Posts the body with the AJAX header and handles the answer: a redirect is followed, a page
    // message is shown, and the JSON goes to the callback.
    post: function (url, body, callback) {
        fetch(url, {method: 'POST', body: body, headers: {'X-Requested-With': 'XMLHttpRequest'}})
            .then(function (response) {
                return response.json().then(function (json) {
                    if (json.redirect) {
                        window.location = json.redirect;
                        return;
                    }
                    var ok = response.ok && json._success !== false;
                    asca.message(json['_page-message'] || (ok ? '' : 'Request failed (' + response.status + ')'), ok);
                    if (ok && callback) {
                        callback(json);
                    }
                });
            })
            .catch(function (e) {
                asca.message(e.toString(), false);
            });
    },

    millisOfDay: function (time) {
        var parts = (time || '00:00').split(':');
        return (parseInt(parts[0], 10) * 60 + parseInt(parts[1], 10)) * 60000;
    },

    refreshHome: function () {
        fetch('/home/cursorinfo', {headers: {'X-Requested-With': 'XMLHttpRequest'}})
            .then(function (r) { return r.json(); })
            .then(function (json) {
                document.querySelectorAll('#cursor-info [data-key]').forEach(function (cell) {
                    var value = json[cell.getAttribute('data-key')];
                    cell.textContent = value === null || value === undefined ? '' : value;
                });
            });
    },

    setup: {
        fields: ['ignore', 'date', 'time', 'datetime', 'employeeno', 'employeename', 'accessid', 'doorname', 'readerid', 'serial', 'inout'],

        form: function () {
            return document.getElementById('setup');
        },

        init: function (info) {
            var form = asca.setup.form();
            info = info || {fileType: 'csv', mapping: []};
            Object.keys(info).forEach(function (key) {
                var input = form.querySelector('[name="' + key + '"]');
                if (input && input.type === 'checkbox') {
                    input.checked = !!info[key];
                } else if (input && info[key] !== null && info[key] !== '' && typeof info[key] !== 'object') {
                    form.querySelectorAll('[name="' + key + '"]').forEach(function (i) { i.value = info[key]; });
                }
            });
            (info.mapping || []).forEach(asca.setup.addRow);
            form.fileType.onchange = asca.setup.show;
            asca.setup.show();
        },

        // Only the parts of the chosen source type are shown and sent.
        show: function () {
            var type = asca.setup.form().fileType.value;
            document.querySelectorAll('#setup [data-for]').forEach(function (part) {
                var on = part.getAttribute('data-for').split(' ').indexOf(type) >= 0;
                part.style.display = on ? '' : 'none';
                part.disabled = !on;
            });
        },

        addRow: function (map) {
            var row = document.getElementById('mapping').insertRow(-1);
            var options = asca.setup.fields.map(function (f) {
                return '<option' + (f === map.destination ? ' selected' : '') + '>' + f + '</option>';
            }).join('');
            var inout = (map.inoutFormat || []).map(function (e) { return e.key + '=' + e.value; }).join(',');
            row.innerHTML = '<td><input class="source"></td><td><select class="destination">' + options + '</select></td>'
                + '<td><input class="format"></td><td><input class="width" type="number" min="0"></td>'
                + '<td><input class="inout"></td><td><button type="button" onclick="this.closest(\'tr\').remove()">Remove</button></td>';
            row.querySelector('.source').value = map.source || '';
            row.querySelector('.format').value = map.format || '';
            row.querySelector('.width').value = map.width || '';
            row.querySelector('.inout').value = inout;
        },

        readExample: function () {
            var data = new FormData();
            data.append('examplefile', document.getElementById('examplefile').files[0]);
            data.append('fileLocation', asca.setup.form().querySelector('fieldset:not([disabled]) [name=fileLocation]').value);
            asca.post('/loader/setup/csv/file', data, function (json) {
                document.querySelectorAll('#mapping tr:not(:first-child)').forEach(function (r) { r.remove(); });
                (json.cols || []).forEach(function (col) { asca.setup.addRow({source: col.trim(), destination: 'ignore'}); });
            });
        },

        db: function (action) {
            asca.post('/loader/setup/db/' + action, new URLSearchParams(new FormData(asca.setup.form())), function (json) {
                if (json.tableList) {
                    document.getElementById('tables').innerHTML = json.tableList.map(function (t) { return '<option value="' + t + '">'; }).join('');
                    asca.message(json.tableList.length + ' tables found', true);
                } else if (json.tblColumnName) {
                    document.querySelectorAll('#mapping tr:not(:first-child)').forEach(function (r) { r.remove(); });
                    json.tblColumnName.forEach(function (col) { asca.setup.addRow({source: col, destination: 'ignore'}); });
                } else {
                    asca.message('Connection successful', true);
                }
            });
        },

        mappingInfo: function () {
            var info = {dbProvider: ''};
            new FormData(asca.setup.form()).forEach(function (value, key) { info[key] = value; });
            info.dbIsDynamicTable = asca.setup.form().dbIsDynamicTable.checked;
            info.mapping = Array.prototype.map.call(document.querySelectorAll('#mapping tr:not(:first-child)'), function (row) {
                var inout = row.querySelector('.inout').value.split(',').filter(function (e) { return e.indexOf('=') > 0; });
                return {
                    source: row.querySelector('.source').value,
                    destination: row.querySelector('.destination').value,
                    format: row.querySelector('.format').value || null,
                    width: parseInt(row.querySelector('.width').value, 10) || 0,
                    inoutFormat: inout.map(function (e) {
                        var pair = e.split('=');
                        return {key: pair[0].trim(), value: parseInt(pair[1], 10)};
                    })
                };
            });
            return info;
        },

        save: function () {
            var data = new URLSearchParams();
            data.append('mappingJson', JSON.stringify(asca.setup.mappingInfo()));
            asca.post('/loader/setup/csv/csvmappingdata', data);
        }
    }
};

// A form with class "ajax" is sent in the background; the clicked button's value goes with it.
document.addEventListener('submit', function (event) {
    var form = event.target;
    if (form.classList.contains('ajax')) {
        event.preventDefault();
        var data = new URLSearchParams(new FormData(form));
        if (event.submitter && event.submitter.name) {
            data.append(event.submitter.name, event.submitter.value);
        }
        asca.post(form.action, data);
    }
});
