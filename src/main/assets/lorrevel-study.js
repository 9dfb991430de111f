// Study reports: the switch (turning it on runs an AI check first) and the stored reports.
(function () {
  var LV = window.LV;
  var view = document.getElementById('view');

  LV.views.study = function () {
    var out = LV.el('pre', {});
    function set(enabled) {
      LV.api('POST', '/api/study-reports', { enabled: enabled }).then(function () { LV.show('study'); }).catch(LV.error);
    }
    view.appendChild(LV.el('h3', { text: '学情分析' }));
    view.appendChild(LV.el('p', {}, [
      LV.el('button', { class: 'primary', text: '开启', onclick: function () { set(true); } }),
      LV.el('button', { text: '关闭', onclick: function () { set(false); } })
    ]));
    view.appendChild(out);
    return LV.api('GET', '/api/study-reports').then(function (reply) { out.textContent = JSON.stringify(reply, null, 2); })
      .catch(function (e) { if (e.body && e.body.code === 'study_disabled') out.textContent = '学情分析未开启'; else throw e; });
  };
})();
