// The editor's sections. Each view renders into #view from the routes the server has; the other
// scripts add their own views to LV.views.
(function () {
  var LV = window.LV;
  var view = document.getElementById('view');

  LV.el = function (tag, attrs, children) {
    var node = document.createElement(tag);
    Object.keys(attrs || {}).forEach(function (name) {
      if (name === 'text') node.textContent = attrs[name];
      else if (name.slice(0, 2) === 'on') node.addEventListener(name.slice(2), attrs[name]);
      else node.setAttribute(name, attrs[name]);
    });
    (children || []).forEach(function (child) { if (child) node.appendChild(child); });
    return node;
  };
  LV.error = function (e) { document.getElementById('view-error').textContent = e ? (e.message || String(e)) : ''; };
  LV.notice = function (text) { document.getElementById('status').textContent = text || ''; };

  // A JSON editor over one GET/POST route: what the server returns is what it takes back.
  LV.jsonView = function (title, path, toBody) {
    // toBody(loaded, edited) builds what the route takes from the JSON it gave (the merge baseline).
    return function () {
      var area = LV.el('textarea', { rows: 16 });
      var loaded = null;
      view.appendChild(LV.el('h3', { text: title }));
      view.appendChild(area);
      view.appendChild(LV.el('p', {}, [LV.el('button', {
        class: 'primary', text: '保存',
        onclick: function () {
          var body;
          try { body = JSON.parse(area.value); } catch (e) { return LV.error('内容不是有效的 JSON'); }
          LV.api('POST', path, toBody ? toBody(loaded, body) : body).then(function () { LV.notice('已保存'); LV.show(LV.current); }).catch(LV.error);
        }
      })]));
      return LV.api('GET', path).then(function (json) { loaded = json; area.value = JSON.stringify(json, null, 2); });
    };
  };

  LV.show = function (name) {
    LV.current = name;
    LV.error();
    view.textContent = '';
    var render = LV.views[name];
    if (!render) return;
    Promise.resolve().then(render).catch(LV.error);
  };

  LV.views.stats = function () {
    return LV.api('GET', '/api/stats').then(function (stats) {
      var rows = (stats.days || []).map(function (day) {
        return LV.el('tr', {}, [day.day, day.correct, day.wrong, day.reviewAdded,
          day.usageMillis == null ? '—' : Math.round(day.usageMillis / 60000) + ' 分钟'].map(function (value) {
          return LV.el('td', { text: String(value) });
        }));
      });
      view.appendChild(LV.el('h3', { text: '统计' }));
      view.appendChild(LV.el('table', {}, [LV.el('tr', {}, ['日期', '答对', '答错', '加入错题', '使用时长'].map(function (h) {
        return LV.el('th', { text: h });
      }))].concat(rows)));
    });
  };

  LV.views.settings = LV.jsonView('设置', '/api/settings', function (loaded, body) {
    body.baseline = loaded;
    body.weeklyBaseline = loaded.weeklySchedule;
    return body;
  });
  LV.views.modes = LV.jsonView('快捷模式', '/api/quick-modes');

  LV.views.apps = function () {
    return LV.api('GET', '/api/apps').then(function (apps) {
      var area = LV.el('textarea', { rows: 16 });
      area.value = JSON.stringify(apps, null, 2);
      view.appendChild(LV.el('h3', { text: '应用' }));
      view.appendChild(area);
      view.appendChild(LV.el('p', {}, [LV.el('button', {
        class: 'primary', text: '保存',
        onclick: function () {
          LV.api('POST', '/api/apps', { initial: apps.selection, draft: JSON.parse(area.value).selection }).then(function (reply) {
            LV.notice('已保存 ' + reply.count + ' 个应用');
          }).catch(LV.error);
        }
      })]));
    });
  };

  LV.views.control = function () {
    var password = LV.el('input', { type: 'password', placeholder: '关闭管控需家长管理密码' });
    var minutes = LV.el('input', { type: 'number', min: '1', value: '15' });
    var state = LV.el('pre', {});
    function post(path, body) {
      return LV.api('POST', path, body).then(function (reply) { LV.notice('已完成'); LV.show('control'); return reply; }).catch(LV.error);
    }
    view.appendChild(LV.el('h3', { text: '管控' }));
    view.appendChild(state);
    view.appendChild(LV.el('p', {}, [
      LV.el('button', { class: 'primary', text: '开启管控', onclick: function () { post('/api/control', { enabled: true }); } }),
      password,
      LV.el('button', { text: '关闭管控', onclick: function () { post('/api/control', { enabled: false, password: password.value }); } })
    ]));
    view.appendChild(LV.el('h3', { text: '今日额度' }));
    view.appendChild(LV.el('p', {}, [
      minutes,
      LV.el('button', { text: '延长', onclick: function () { post('/api/extend-total', { minutes: Number(minutes.value) }); } }),
      LV.el('button', { text: '暂停管控', onclick: function () { post('/api/pause-managed', { minutes: Number(minutes.value) }); } }),
      LV.el('button', { text: '重置用时', onclick: function () { post('/api/reset-total', {}); } }),
      LV.el('button', { text: '清除惩罚', onclick: function () { post('/api/clear-penalty', {}); } })
    ]));
    view.appendChild(LV.el('h3', { text: '权限' }));
    var permissions = LV.el('ul', {});
    view.appendChild(permissions);
    return Promise.all([LV.api('GET', '/api/control'), LV.api('GET', '/api/permissions')]).then(function (replies) {
      state.textContent = JSON.stringify(replies[0], null, 2);
      (replies[1].rows || []).forEach(function (row) {
        permissions.appendChild(LV.el('li', { text: row.title + '：' + row.status }));
      });
    });
  };

  LV.views.ai = function () {
    var render = LV.jsonView('AI', '/api/ai');
    return render().then(function () {
      view.appendChild(LV.el('p', {}, [LV.el('button', {
        text: '测试连接',
        onclick: function () {
          LV.api('POST', '/api/ai-test', {}).then(function (reply) { LV.notice(reply.ok ? 'AI 连接正常' : 'AI 连接失败'); }).catch(LV.error);
        }
      })]));
    });
  };

  LV.views.password = function () {
    var oldPassword = LV.el('input', { type: 'password', placeholder: '原密码' });
    var newPassword = LV.el('input', { type: 'password', placeholder: '新密码' });
    view.appendChild(LV.el('h3', { text: '修改家长管理密码' }));
    view.appendChild(LV.el('p', {}, [oldPassword, newPassword, LV.el('button', {
      class: 'primary', text: '修改',
      onclick: function () {
        LV.api('POST', '/api/password', { oldPassword: oldPassword.value, newPassword: newPassword.value }).then(function (reply) {
          if (reply.loginRequired) LV.signedOut();
        }).catch(LV.error);
      }
    })]));
  };

  document.getElementById('tabs').addEventListener('click', function (event) {
    var name = event.target.getAttribute && event.target.getAttribute('data-view');
    if (name) LV.show(name);
  });

  LV.start = function () {
    // The bank screen and a child's editor only have the bank routes.
    var local = document.documentElement.classList.contains('local-editor');
    Array.prototype.forEach.call(document.querySelectorAll('#tabs button[data-view]'), function (button) {
      button.hidden = local && ['bank', 'catalog', 'mistakes', 'study'].indexOf(button.getAttribute('data-view')) < 0;
    });
    LV.show('bank');
  };
})();
