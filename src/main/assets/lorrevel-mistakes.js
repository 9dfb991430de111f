// The mistake book: days that have mistakes, the mistakes of a day, forgetting one or all.
(function () {
  var LV = window.LV;
  var view = document.getElementById('view');

  LV.views.mistakes = function () {
    var days = LV.el('select', {});
    var list = LV.el('ul', {});
    function load() {
      var day = days.value;
      list.textContent = '';
      return LV.api('GET', '/api/mistakes' + (day ? '?day=' + day : '')).then(function (reply) {
        var records = reply.mistakes || reply.questions || reply;
        Object.keys(records).forEach(function (id) {
          var record = records[id];
          var text = (record && (record.text || (record.question && record.question.text))) || id;
          list.appendChild(LV.el('li', {}, [LV.el('span', { text: text + ' ' }), LV.el('button', {
            text: '移出错题本',
            onclick: function () {
              LV.api('POST', '/api/mistakes' + (day ? '?day=' + day : ''), { action: 'forget', id: id }).then(load).catch(LV.error);
            }
          })]));
        });
        if (!list.firstChild) list.appendChild(LV.el('li', { class: 'muted', text: '没有错题' }));
      }).catch(LV.error);
    }
    days.addEventListener('change', load);
    view.appendChild(LV.el('h3', { text: '错题' }));
    view.appendChild(LV.el('p', {}, [days, LV.el('button', {
      text: '清空错题本', onclick: function () { LV.api('POST', '/api/mistakes/clear', {}).then(load).catch(LV.error); }
    })]));
    view.appendChild(list);
    return LV.api('GET', '/api/mistakes/dates').then(function (reply) {
      days.appendChild(LV.el('option', { value: '', text: '待答清单' }));
      (reply.dates || []).forEach(function (day) { days.appendChild(LV.el('option', { value: day, text: day })); });
      return load();
    });
  };
})();
