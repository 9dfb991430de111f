// The question bank by day: pick a day, see its questions, import the template, edit one
// question, add an image, clear the day.
(function () {
  var LV = window.LV;
  var view = document.getElementById('view');
  LV.day = new Date(Date.now() - new Date().getTimezoneOffset() * 60000).toISOString().slice(0, 10);

  LV.loadBank = function (day) {
    return LV.api('GET', '/api/bank?day=' + day);
  };
  LV.saveBank = function (day, revision, questions) {
    return LV.api('POST', '/api/bank?day=' + day, { revision: revision, questions: questions });
  };

  function readImage(file) {
    return new Promise(function (resolve, reject) {
      var reader = new FileReader();
      reader.onload = function () { resolve(String(reader.result).split(',')[1]); };
      reader.onerror = reject;
      reader.readAsDataURL(file);
    });
  }

  LV.views.bank = function () {
    var dayInput = LV.el('input', { type: 'date', value: LV.day });
    var list = LV.el('ol', {});
    var fileInput = LV.el('input', { type: 'file', accept: '.xlsx' });
    var imageInput = LV.el('input', { type: 'file', accept: 'image/png,image/jpeg' });
    var imageId = LV.el('span', { class: 'muted' });
    var editor = LV.el('textarea', { rows: 10, placeholder: '点击题目后在此修改（JSON）' });
    var bank = { revision: 0, questions: [] };
    var editing = -1;

    function render() {
      list.textContent = '';
      bank.questions.forEach(function (question, index) {
        list.appendChild(LV.el('li', {
          text: question.text + (question.options && question.options.length ? '（' + question.options.join(' / ') + '）' : '') + ' 答案：' + question.answer,
          onclick: function () { editing = index; editor.value = JSON.stringify(question, null, 2); }
        }));
      });
      if (!bank.questions.length) list.appendChild(LV.el('li', { class: 'muted', text: '这一天还没有题目' }));
    }
    function reload() {
      LV.day = dayInput.value;
      return LV.loadBank(LV.day).then(function (payload) {
        bank = { revision: payload.revision || 0, questions: payload.questions || [] };
        editing = -1;
        editor.value = '';
        render();
      }).catch(LV.error);
    }
    function save(questions) {
      return LV.saveBank(LV.day, bank.revision, questions).then(function () { LV.notice('题库已保存'); return reload(); }).catch(LV.error);
    }

    dayInput.addEventListener('change', reload);
    view.appendChild(LV.el('h3', { text: '题库' }));
    view.appendChild(LV.el('p', {}, [LV.el('label', { text: '日期 ' }), dayInput,
      LV.el('a', { href: '/templates/LorreVel-question-template.xlsx', download: 'LorreVel-question-template.xlsx', text: ' 下载题目模板' })]));
    view.appendChild(list);
    view.appendChild(LV.el('p', {}, [LV.el('label', { text: '从模板导入（追加到这一天） ' }), fileInput]));
    view.appendChild(LV.el('p', {}, [LV.el('label', { text: '添加图片 ' }), imageInput, imageId]));
    view.appendChild(editor);
    view.appendChild(LV.el('p', {}, [
      LV.el('button', { class: 'primary', text: '保存修改', onclick: function () {
        if (editing < 0) return LV.error('请先点击一道题');
        var questions = bank.questions.slice();
        try { questions[editing] = JSON.parse(editor.value); } catch (e) { return LV.error('内容不是有效的 JSON'); }
        save(questions);
      } }),
      LV.el('button', { text: '删除这道题', onclick: function () {
        if (editing < 0) return LV.error('请先点击一道题');
        var questions = bank.questions.slice();
        questions.splice(editing, 1);
        save(questions);
      } }),
      LV.el('button', { text: '清空这一天', onclick: function () {
        LV.api('POST', '/api/bank/clear?day=' + LV.day, { revision: bank.revision }).then(reload).catch(LV.error);
      } })
    ]));

    fileInput.addEventListener('change', function () {
      if (!fileInput.files[0]) return;
      LV.readTemplate(fileInput.files[0]).then(function (questions) {
        return save(bank.questions.concat(questions));
      }).catch(LV.error);
    });
    imageInput.addEventListener('change', function () {
      if (!imageInput.files[0]) return;
      var file = imageInput.files[0];
      (window.prepareCroppedImage ? prepareCroppedImage(file) : readImage(file)).then(function (data) {
        return LV.api('POST', '/api/images', { data: data });
      }).then(function (reply) {
        imageId.textContent = ' 图片标识：' + reply.image + '（填入题目的 "image"）';
        if (editing >= 0) {
          var question = JSON.parse(editor.value);
          question.image = reply.image;
          editor.value = JSON.stringify(question, null, 2);
        }
      }).catch(LV.error);
    });
    // The bank screen asks for a refresh every second; the list is redrawn only when the day's
    // revision changed on the device.
    LV.refreshBank = function () {
      return LV.loadBank(LV.day).then(function (payload) {
        if ((payload.revision || 0) !== bank.revision && editing < 0) reload();
      });
    };
    return reload();
  };

  window.lorrevelRefreshLocalBank = function () {
    if (LV.token && LV.current === 'bank' && LV.refreshBank) LV.refreshBank().catch(function () {});
  };
})();
