// The public question catalog, through /api/question-catalog: books, their questions, and
// picking questions into the bank of the chosen day. The picker page uses the same functions.
(function () {
  var LV = window.LV = window.LV || { views: {} };

  LV.catalog = function (request) {
    return LV.api('POST', '/api/question-catalog', request);
  };

  // A catalog card becomes a bank question that keeps its catalog id, so the family sync and the
  // stats can tell where it came from.
  LV.cardToQuestion = function (card) {
    var content = card.content || card;
    var question = { id: LV.newId ? LV.newId() : 'q-' + Date.now().toString(36) + Math.random().toString(36).slice(2, 8),
      type: card.type || 'choice', answer: String(card.answer || ''), answers: [], options: [], text: '' };
    question.content = { catalogId: content.catalogId || card.id, stem: content.stem || [{ type: 'text', value: card.text || '' }],
      options: content.options || [], solution: content.solution || [] };
    return question;
  };

  LV.views.catalog = function () {
    var view = document.getElementById('view');
    var books = LV.el('select', {});
    var list = LV.el('ul', {});
    var picked = [];
    function load() {
      list.textContent = '';
      return LV.catalog({ op: 'list', book: books.value }).then(function (reply) {
        (reply.items || reply.cards || []).forEach(function (card) {
          var box = LV.el('input', { type: 'checkbox' });
          box.addEventListener('change', function () {
            if (box.checked) picked.push(card); else picked.splice(picked.indexOf(card), 1);
          });
          list.appendChild(LV.el('li', {}, [box, LV.el('span', { text: ' ' + (card.title || card.text || card.id) })]));
        });
      }).catch(LV.error);
    }
    books.addEventListener('change', load);
    view.appendChild(LV.el('h3', { text: '公共题库' }));
    view.appendChild(LV.el('p', {}, [books]));
    view.appendChild(list);
    view.appendChild(LV.el('p', {}, [LV.el('button', {
      class: 'primary', text: '加入当天题库',
      onclick: function () {
        if (!picked.length) return LV.error('请先选择题目');
        LV.catalog({ op: 'cards', ids: picked.map(function (card) { return card.id; }) }).then(function (reply) {
          var questions = (reply.cards || reply.items || []).map(LV.cardToQuestion);
          return LV.loadBank(LV.day).then(function (bank) {
            return LV.saveBank(LV.day, bank.revision || 0, (bank.questions || []).concat(questions));
          });
        }).then(function () { LV.notice('已加入 ' + LV.day + ' 的题库'); picked = []; }).catch(LV.error);
      }
    })]));
    return LV.catalog({ op: 'directory' }).then(function (reply) {
      (reply.books || []).forEach(function (book) { books.appendChild(LV.el('option', { value: book.id, text: book.title || book.id })); });
      return load();
    });
  };

  window.lorrevelResumeCatalog = function () {
    if (LV.current === 'catalog') LV.show('catalog');
  };
})();
