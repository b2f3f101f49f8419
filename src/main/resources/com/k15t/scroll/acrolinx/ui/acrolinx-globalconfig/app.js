// The global configuration app: #/config (connection to the Acrolinx server) and #/guidance-profiles
(function () {
    var rest = location.pathname.split('/plugins/servlet/')[0] + '/rest/acrolinx-connector/1.0';

    function text(key, params) {
        var result = (window.i18n || {})[key] || key;
        (params || []).forEach(function (param, index) {
            result = result.replace('{' + index + '}', param);
        });
        return result;
    }

    function call(method, path, body) {
        return fetch(rest + path, {
            method: method,
            headers: {'Content-Type': 'application/json'},
            body: body === undefined ? undefined : JSON.stringify(body)
        }).then(function (response) {
            return response.text().then(function (content) {
                return {status: response.status, json: content ? JSON.parse(content) : null};
            });
        });
    }

    document.querySelectorAll('[data-i18n]').forEach(function (element) {
        element.textContent = text(element.getAttribute('data-i18n'));
    });

    // #/config
    var configForm = document.getElementById('config-form');
    var configMessage = document.getElementById('config-message');
    call('GET', '/config/global').then(function (answer) {
        ['serverUrl', 'ssoPassword', 'groups'].forEach(function (name) {
            configForm.elements[name].value = answer.json[name] || '';
        });
    });
    configForm.addEventListener('submit', function (event) {
        event.preventDefault();
        document.querySelectorAll('[data-field]').forEach(function (element) {
            element.textContent = '';
        });
        configMessage.textContent = '';
        call('PUT', '/config/global', {
            serverUrl: configForm.elements.serverUrl.value,
            ssoPassword: configForm.elements.ssoPassword.value,
            groups: configForm.elements.groups.value
        }).then(function (answer) {
            if (answer.status === 200) {
                configMessage.textContent = text('scroll.acrolinx.ui.config.saved');
            } else if (answer.status === 400) {
                (answer.json.fieldErrors || []).forEach(function (fieldError) {
                    document.querySelector('[data-field="' + fieldError.fieldName + '"]').textContent =
                        text(fieldError.error.key, fieldError.error.params);
                });
                configMessage.textContent = (answer.json.generalErrors || []).map(function (error) {
                    return text(error.key, error.params);
                }).join(' ');
            } else {
                configMessage.textContent = answer.json.message;
            }
        });
    });

    // #/guidance-profiles: the default profile, and one per language where Scroll Translations is installed
    var profilesForm = document.getElementById('profiles-form');
    var profilesMessage = document.getElementById('profiles-message');

    function loadProfiles() {
        profilesMessage.textContent = '';
        Promise.all([call('GET', '/config/guidance-profiles/available'), call('GET', '/config/guidance-profiles')]).then(function (answers) {
            var container = document.getElementById('profiles');
            container.innerHTML = '';
            if (answers[0].status !== 200) {
                profilesMessage.textContent = answers[0].json.message;
                return;
            }
            var chosen = {};
            answers[1].json.forEach(function (profile) {
                chosen[profile.language] = profile.guidanceProfileId;
            });
            var languages = ['default'];
            if (document.body.getAttribute('data-translations-enabled') === 'true') {
                answers[0].json.forEach(function (profile) {
                    if (languages.indexOf(profile.language) < 0) {
                        languages.push(profile.language);
                    }
                });
            }
            languages.forEach(function (language) {
                var label = document.createElement('label');
                label.textContent = language === 'default'
                    ? text('scroll.acrolinx.ui.guidanceprofiles.default')
                    : text('scroll.acrolinx.ui.guidanceprofiles.language', [language]);
                var select = document.createElement('select');
                select.name = language;
                select.add(new Option(text('scroll.acrolinx.ui.guidanceprofiles.none'), ''));
                answers[0].json.forEach(function (profile) {
                    if (language === 'default' || profile.language === language) {
                        select.add(new Option(profile.name, profile.id, false, chosen[language] === profile.id));
                    }
                });
                var paragraph = document.createElement('p');
                label.appendChild(document.createElement('br'));
                label.appendChild(select);
                paragraph.appendChild(label);
                container.appendChild(paragraph);
            });
        });
    }

    profilesForm.addEventListener('submit', function (event) {
        event.preventDefault();
        var profiles = Array.prototype.map.call(profilesForm.querySelectorAll('select'), function (select) {
            return {language: select.name, guidanceProfileId: select.value};
        });
        call('PUT', '/config/guidance-profiles', profiles).then(function (answer) {
            profilesMessage.textContent = answer.status === 200 ? text('scroll.acrolinx.ui.config.saved') : answer.json.message;
        });
    });

    function route() {
        var page = location.hash === '#/guidance-profiles' ? 'guidance-profiles' : 'config';
        document.getElementById('config').hidden = page !== 'config';
        document.getElementById('guidance-profiles').hidden = page !== 'guidance-profiles';
        if (page === 'guidance-profiles') {
            loadProfiles();
        }
    }

    window.addEventListener('hashchange', route);
    route();
})();
